package br.com.meldaria.jape.dao;

import standin.Banco;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Stand-in of the ERP host's JDBC wrapper (not the host's own code). The connection belongs to the
 * thread's session, so opening and closing a wrapper session never closes it.
 */
public class JdbcWrapper {

	public void openSession() {
	}

	public void closeSession() {
	}

	/** Null is allowed. */
	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	public Connection getConnection() {
		return Banco.conexao();
	}

	public PreparedStatement getPreparedStatement(String sql) throws Exception {
		return getConnection().prepareStatement(Banco.traduz(sql));
	}
}
