/*
 * Runs one native SQL query with named parameters and hands the open ResultSet to a visitor
 * object, which is returned to the caller after the result set has been closed. An instance opens
 * a JdbcWrapper and a NativeSql on its first execution. It keeps both for later calls until
 * releaseResources, releaseNsql or releaseJdbc drops them. The static execute and executeByColName
 * helpers build a one-shot instance, run it, and release everything in a finally block.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class NativeQuery {
	private JdbcWrapper jdbc;
	private NativeSql nsql;
	private String sql;
	private Map<String, Object> args;

	public NativeQuery(String sql) {
		// The default map is a mutable HashMap, so setArgument can add entries to it later.
		this(sql, new HashMap());
	}

	public NativeQuery(String sql, Map<String, Object> args) {
		this.sql = sql;
		this.args = args;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Writes into whichever map is current; if the caller supplied that map, the caller's map
	 * changes too.
	 */
	public void setArgument(String name, Object value) {
		this.args.put(name, value);
	}

	/**
	 * Replaces the whole map rather than merging, so arguments set earlier are dropped.
	 */
	public void setArguments(Map<String, Object> args) {
		this.args = args;
	}

	/**
	 * Both public executions go through here. The visitor must read everything it needs inside
	 * visit, because the result set is closed in the finally block right after.
	 */
	private void executeInterno(IResultSetVisitor rsetv) throws Exception {
       ResultSet rset = null;
       try {
           if (this.jdbc == null) {
               this.jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
           }

           if (this.nsql == null) {
               this.nsql = new NativeSql(this.jdbc);
               // Reuse is switched on once, when the NativeSql is created; later calls on this
               // instance keep the same object.
               this.nsql.setReuseStatements(true);
           }

           // Clears the buffer and parameters first because nsql survives between calls; otherwise
           // the previous SQL text would precede the new one and old parameters would remain.
           this.nsql.getSqlBuf().setLength(0);
           this.nsql.getSqlBuf().append(this.sql);
           this.nsql.cleanParameters();

           // Every map entry becomes a named parameter; with an empty map the SQL runs as written.
           for (Map.Entry<String, Object> param : this.args.entrySet()) {
               this.nsql.setNamedParameter(param.getKey(), param.getValue());
           }

           rset = this.nsql.executeQuery();
           rsetv.visit(rset);
           
       } finally {
           // Only the result set is closed here; the session and the NativeSql stay open for the
           // next call until released.
           JdbcUtils.closeResultSet(rset);
       }

   }

	public ResultSetVisitor executeByColName() throws Exception {
       ResultSetVisitor rsetv = new ResultSetVisitor();
       this.executeInterno(rsetv);
       return rsetv;
   }
   
   public ResultSetByIndex execute() throws Exception {
       ResultSetByIndex rsetv = new ResultSetByIndex();
       this.executeInterno(rsetv);
       return rsetv;
   }

	/**
	 * Releases the NativeSql before closing the session it was built on. Both fields are then
	 * null, so a later execute opens fresh ones.
	 */
	public void releaseResources() {
		this.releaseNsql();
		this.releaseJdbc();
	}

	public void releaseNsql() {
		NativeSql.releaseResources(this.nsql);
		this.nsql = null;
	}

	public void releaseJdbc() {
		JdbcWrapper.closeSession(this.jdbc);
		this.jdbc = null;
	}

	public static ResultSetVisitor executeByColName(String sql) throws Exception {
		return executeByColName(sql, new HashMap());
	}

	/**
	 * Resources are released even when the query throws; the exception then propagates and nothing
	 * is returned.
	 */
	public static ResultSetVisitor executeByColName(String sql, Map<String, Object> args) throws Exception {
       ResultSetVisitor rset = null;
       NativeQuery query = new NativeQuery(sql, args);

       try {
           rset = query.executeByColName();
       } finally {
           query.releaseResources();
       }

       return rset;
   }

	public static ResultSetByIndex execute(String sql) throws Exception {
		return execute(sql, new HashMap());
	}

	public static ResultSetByIndex execute(String sql, Map<String, Object> args) throws Exception {
       ResultSetByIndex rset = null;
       NativeQuery query = new NativeQuery(sql, args);

       try {
           rset = query.execute();
       } finally {
           query.releaseResources();
       }

       return rset;
	}
}
