package br.com.meldaria.movautomaticos.model.utils;

import java.sql.ResultSet;

/**
 * Receives a ResultSet to process. Implementations may throw any exception.
 */
public abstract interface IResultSetVisitor
{
  public abstract void visit(ResultSet paramResultSet)
    throws Exception;
}
