/*
 * Copies each row of a ResultSet into a HashMap keyed by column label, with the same type
 * normalization as ResultSetByIndex. Dates that are not already Timestamp become Timestamp, and
 * the listed numeric wrappers become BigDecimal. Query.execute returns it after the query runs,
 * and visit must be called before the accessors, which otherwise find rows null.
 */
package br.com.meldaria.movautomaticos.model.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResultSetVisitor implements IResultSetVisitor {

	private List<Map<String, Object>> rows;

	public void visit(ResultSet rset) throws Exception {
 
		// A new list per visit means a reused visitor holds only the latest result.
		rows = new ArrayList<Map<String, Object>>();
		ResultSetMetaData rsetMeta = rset.getMetaData();
		Map<String, Object> row = null;
		Object value = null;

		while (rset.next()) {

			// HashMap keeps no column order, and two columns with the same label collapse into one
			// entry holding the later column's value.
			row = new HashMap<String, Object>();
			for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
				value = rset.getObject(i);
				if (value != null) {
					if (value instanceof java.util.Date) {
						if (!(value instanceof java.sql.Timestamp)) {
							value = new java.sql.Timestamp(((java.util.Date)value).getTime());
						}
					} else {
						if (value instanceof Double) {
							value = BigDecimal.valueOf((Double) value);
						} else if (value instanceof Float) {
							value = new BigDecimal(value.toString());
						} else if (value instanceof Long) {
							value = BigDecimal.valueOf((Long) value);
						} else if (value instanceof Integer) {
							value = BigDecimal.valueOf((Integer) value);
						} else if (value instanceof Short) {
							value = BigDecimal.valueOf((Short) value);
						} else if (value instanceof Byte) {
							value = BigDecimal.valueOf((Byte) value);
						} else if (value instanceof BigInteger) {
							value = new BigDecimal((BigInteger) value);
						}
					}
				}
				// Keys are column labels, which reflect SQL aliases, so lookups must use the alias
				// exactly as the driver reports it.
				row.put(rsetMeta.getColumnLabel(i), value);
			}
			rows.add(row);
		}

	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}

	/**
	 * A label absent from the rows gives a list of nulls, one per row, rather than an error.
	 */
	public List getList(String columnLabel) {
		List<Object> list = new LinkedList<Object>();
		for (Map<String, Object> row : rows) {
			list.add(row.get(columnLabel));
		}
		return list;
	}

	/**
	 * Returns the value from the first row only, or null for an empty result, the same as for a
	 * NULL value or an unknown label.
	 */
	public Object getFirstValue(String columnLabel) {
		Object value = null;
		for (int i = 0; i < rows.size(); i++) {
			value = rows.get(i).get(columnLabel);
			break;
		}
		return value;
	}

}
