/*
 * Runs one data-changing SQL statement through the facade's JDBC wrapper after MacroTranslator
 * processing. It binds positional parameters in order and returns the affected row count.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;

public class Command {
  public static int execute(EntityFacade dwf, String sql) throws Exception {
    return execute(dwf, sql, null);
  }

  public static int execute(EntityFacade dwf, String sql, Object param) throws Exception {
    // A single value, even null, becomes one bound parameter. Only the no-parameter overload
    // passes a null array and binds nothing.
    return execute(dwf, sql, new Object[]{param});
  }

  public static int execute(EntityFacade dwf, String sql, Object[] params) throws Exception {
    JdbcWrapper jdbc = null;
    PreparedStatement pstm = null;
    try {
      jdbc = dwf.getJdbcWrapper();
      jdbc.openSession();
      pstm = jdbc.getPreparedStatement(MacroTranslator.translate(sql));

      for (int i = 1; params != null && i <= params.length; i++) {
        pstm.setObject(i, params[i - 1]);
      }

      return pstm.executeUpdate();
    } finally {
      if (pstm != null) {
        pstm.close();
      }
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
