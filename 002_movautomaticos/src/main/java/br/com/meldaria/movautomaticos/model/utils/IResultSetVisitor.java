/*
 * Declares a visitor called with a JDBC ResultSet that may throw.
 */
package br.com.meldaria.movautomaticos.model.utils;

import java.sql.ResultSet;

public interface IResultSetVisitor
{
  public void visit(ResultSet rset)
    throws Exception;
}
