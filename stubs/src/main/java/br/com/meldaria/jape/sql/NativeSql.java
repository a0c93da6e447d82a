package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import standin.Banco;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's native SQL (not the host's own code): SQL built in a buffer, named
 * parameters (:NAME) and positional ones (?), run on the wrapper's connection.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> nomeados = new HashMap<>();
	private final List<Object> posicionais = new ArrayList<>();
	private boolean reusar;
	private PreparedStatement stmt;
	private String sqlPreparado;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void resetSqlBuf() {
		sqlBuf.setLength(0);
	}

	public void appendSql(String sql) {
		sqlBuf.append(sql);
	}

	/** Replaces the buffer with a SQL file from the class's package. */
	public void loadSql(Class<?> c, String arquivo) throws Exception {
		URL url = c.getResource(arquivo);
		if (url == null) {
			throw new Exception("Arquivo SQL não encontrado: " + arquivo);
		}
		resetSqlBuf();
		appendSql(Banco.ler(url));
	}

	public void setNamedParameter(String nome, Object valor) {
		nomeados.put(nome.toUpperCase(), valor);
	}

	public void addParameter(Object valor) {
		posicionais.add(valor);
	}

	public void cleanParameters() {
		nomeados.clear();
		posicionais.clear();
	}

	public void setReuseStatements(boolean reusar) {
		this.reusar = reusar;
	}

	public ResultSet executeQuery() throws Exception {
		List<Object> args = new ArrayList<>();
		String sql = Banco.traduz(marcar(sqlBuf.toString(), args));
		if (stmt == null || !reusar || !sql.equals(sqlPreparado)) {
			fechar();
			stmt = jdbc.getConnection().prepareStatement(sql);
			sqlPreparado = sql;
		}
		stmt.clearParameters();
		Banco.vincular(stmt, args);
		return stmt.executeQuery();
	}

	/** :NAME and ? outside quotes become ? marks, with their values in order. */
	private String marcar(String sql, List<Object> args) throws Exception {
		StringBuilder s = new StringBuilder();
		int pos = 0;
		boolean aspas = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				aspas = !aspas;
			}
			if (!aspas && c == '?') {
				if (pos >= posicionais.size()) {
					throw new Exception("Parâmetro " + (pos + 1) + " não informado.");
				}
				args.add(posicionais.get(pos++));
			} else if (!aspas && c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
				int fim = i + 1;
				while (fim < sql.length() && (Character.isLetterOrDigit(sql.charAt(fim)) || sql.charAt(fim) == '_')) {
					fim++;
				}
				String nome = sql.substring(i + 1, fim).toUpperCase();
				if (!nomeados.containsKey(nome)) {
					throw new Exception("Parâmetro :" + nome + " não informado.");
				}
				args.add(nomeados.get(nome));
				s.append('?');
				i = fim - 1;
				continue;
			}
			s.append(c);
		}
		return s.toString();
	}

	private void fechar() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				// nada a fazer
			}
			stmt = null;
		}
	}

	/** Null is allowed. */
	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			sql.fechar();
		}
	}
}
