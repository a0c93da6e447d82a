/*
 * Runs one parameterized native SQL query and passes its ResultSet to a visitor, which copies the
 * rows out before the result set, statement and session are released. Constructors without a
 * facade use the DWF facade, and a single argument is wrapped in a one-element array. The setters
 * let one Query be re-run with other SQL, arguments or visitor. The static helpers build a Query
 * with a fresh ResultSetVisitor or ResultSetByIndex, run it and return that visitor, giving rows
 * keyed by column label or by position.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class Query {

	private EntityFacade dwf;
	private String sql;
	private Object[] args;
	private IResultSetVisitor resultSetVisitor;
	
	/**
	 * The empty argument array makes the loop in execute() bind no parameters.
	 */
	public Query(String sql, IResultSetVisitor resultSetVisitor) {
		this(sql, new Object[] {}, resultSetVisitor);
	}
	
	/**
	 * A null arg still becomes a one-element array, so execute() calls addParameter once with null
	 * instead of binding nothing.
	 */
	public Query(String sql, Object arg, IResultSetVisitor resultSetVisitor) {
		this(EntityFacadeFactory.getDWFFacade(), sql, new Object[] {arg}, resultSetVisitor);
	}
	
	public Query(String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
		this(EntityFacadeFactory.getDWFFacade(), sql, args, resultSetVisitor);
	}
	
	public Query(EntityFacade dwf, String sql, Object arg, IResultSetVisitor resultSetVisitor) {
		this(dwf, sql, new Object[]{arg}, resultSetVisitor);
	}
	
	public Query(EntityFacade dwf, String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
		this.dwf = dwf;
		this.sql = sql;
		this.args = args;
		this.resultSetVisitor = resultSetVisitor;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setArgument(Object arg) {
		this.setArguments(new Object[] {arg});
	}
	
	public void setArguments(Object[] args) {
		this.args = args;
	}

	public void setResultSetVisitor(IResultSetVisitor resultSetVisitor) {
		this.resultSetVisitor = resultSetVisitor;
	}

	/**
	 * Binds args in array order to the SQL placeholders and lets the visitor read every row while
	 * the result set is still open. args must be non-null because the loop iterates it directly.
	 * The finally block closes the result set, then the statement, then the session, whether or
	 * not the query or visitor threw.
	 */
	public void execute() throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql nsql = null;
		ResultSet rset = null;
		
		try {
			jdbc = dwf.getJdbcWrapper();
			nsql = new NativeSql(jdbc);
			nsql.appendSql(sql);
			for (Object arg : args) {
			  nsql.addParameter(arg);
			}
			rset = nsql.executeQuery();
			resultSetVisitor.visit(rset);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

	public static ResultSetVisitor execute(String sql) throws Exception {
		return execute(sql, new Object[] {});
	}
	
	public static ResultSetVisitor execute(String sql, Object arg) throws Exception {
		return execute(sql, new Object[] {arg});
	}

	/**
	 * Returns the filled visitor rather than the ResultSet, because the result set is already
	 * closed when execute() returns.
	 */
	public static ResultSetVisitor execute(String sql, Object[] args) throws Exception {
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql, args, rset);
		query.execute();
		return rset;
	}

	public static ResultSetByIndex executeByColIndex(String sql) throws Exception {
		return executeByColIndex(sql, new Object[] {});
	}
	
	public static ResultSetByIndex executeByColIndex(String sql, Object arg) throws Exception {
		return executeByColIndex(sql, new Object[] {arg});
	}

	/**
	 * Same as execute, but the returned rows are lists read by 0-based column position instead of
	 * maps keyed by label.
	 */
	public static ResultSetByIndex executeByColIndex(String sql, Object[] args) throws Exception {
		ResultSetByIndex rset = new ResultSetByIndex();
		Query query = new Query(sql, args, rset);
		query.execute();
		return rset;
	}

}
