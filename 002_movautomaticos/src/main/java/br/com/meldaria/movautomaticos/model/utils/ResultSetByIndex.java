/*
 * Copies every row of a ResultSet into a list of lists, with one inner list per row holding its
 * values in column order. Non-Timestamp dates become Timestamp, and Double, Float, Long, Integer,
 * Short, Byte and BigInteger become BigDecimal. Query.executeByColIndex fills it, and visit must
 * run before getRows, getList or getFirstValue, which otherwise find rows null.
 */
package br.com.meldaria.movautomaticos.model.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class ResultSetByIndex implements IResultSetVisitor {

	private List<List<Object>> rows;

	public void visit(ResultSet rset) throws Exception {
 
		// Each visit replaces rows, so a reused instance keeps only the latest query's data.
		rows = new ArrayList<List<Object>>();
		ResultSetMetaData rsetMeta = rset.getMetaData();
		List<Object> row = null;
		Object value = null;

		while (rset.next()) {

			row = new ArrayList<Object>();
			for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
				value = rset.getObject(i);
				if (value != null) {
					// A java.sql.Date becomes a Timestamp with the same millisecond value, while a
					// Timestamp passes through unchanged.
					if (value instanceof java.util.Date) {
						if (!(value instanceof java.sql.Timestamp)) {
							value = new java.sql.Timestamp(((java.util.Date)value).getTime());
						}
					} else {
						if (value instanceof Double) {
							// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1
							// instead of its full binary expansion.
							value = BigDecimal.valueOf((Double) value);
						} else if (value instanceof Float) {
							// Float goes through its own decimal string, so 0.1f gives 0.1 rather
							// than 0.100000001490116119384765625.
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
				row.add(value);
			}
			rows.add(row);
		}

	}

	public List<List<Object>> getRows() {
		return rows;
	}

	/**
	 * columnIndex is 0-based here, unlike the 1-based JDBC index in visit, so JDBC column 1 is
	 * index 0.
	 */
	public List getList(int columnIndex) {
		List<Object> list = new ArrayList<Object>();
		for (List<Object> row : rows) {
			list.add(row.get(columnIndex));
		}
		return list;
	}

	/**
	 * Reads only the first row and returns null when there are no rows, so null may mean an empty
	 * result or a NULL value.
	 */
	public Object getFirstValue(int columnIndex) {
		Object value = null;
		for (int i = 0; i < rows.size(); i++) {
			value = rows.get(i).get(columnIndex);
			break;
		}
		return value;
	}

}
