package standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in of the ERP host's database (not the host itself): H2 in SQL Server mode. The URL comes
 * from the setting host.db.url (default in memory). On first use it runs the host schema, then
 * every project schema.sql on the classpath. One connection per thread, kept by JapeSession.
 */
public class Banco {

	public static final String URL_PADRAO = "jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

	private static final ThreadLocal<Connection> CONEXAO = new ThreadLocal<>();
	private static boolean criado;

	public static String url() {
		return System.getProperty("host.db.url", URL_PADRAO);
	}

	/** The current thread's connection, opened (and the database created) on first use. */
	public static Connection conexao() {
		try {
			Connection c = CONEXAO.get();
			if (c == null || c.isClosed()) {
				c = DriverManager.getConnection(url(), "sa", "");
				c.setAutoCommit(true);
				CONEXAO.set(c);
				criar(c);
			}
			return c;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Banco indisponível: " + e.getMessage(), e);
		}
	}

	private static synchronized void criar(Connection c) throws Exception {
		if (criado) {
			return;
		}
		criado = true;
		try (ResultSet rs = c.getMetaData().getTables(null, null, "TGFCAB", null)) {
			if (rs.next()) {
				return; // a file database made by an earlier run
			}
		}
		executarScript(c, ler(Banco.class.getResource("/host-schema.sql")));
		Enumeration<URL> projetos = Thread.currentThread().getContextClassLoader().getResources("schema.sql");
		while (projetos.hasMoreElements()) {
			executarScript(c, ler(projetos.nextElement()));
		}
	}

	/** Drops everything and creates the schemas again: an empty host database. */
	public static synchronized void reiniciar() throws Exception {
		try (Statement st = conexao().createStatement()) {
			st.execute("DROP ALL OBJECTS");
		}
		criado = false;
		criar(conexao());
	}

	public static String ler(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs statements separated by a ';' that ends a line; lines starting with -- are comments. */
	public static int executarScript(Connection c, String script) throws Exception {
		int total = 0;
		StringBuilder cmd = new StringBuilder();
		for (String linha : script.split("\r?\n")) {
			if (linha.trim().startsWith("--")) {
				continue;
			}
			cmd.append(linha).append('\n');
			if (linha.trim().endsWith(";")) {
				String sql = cmd.toString().trim();
				sql = sql.substring(0, sql.length() - 1);
				try (Statement st = c.createStatement()) {
					st.execute(traduz(sql));
					total += Math.max(st.getUpdateCount(), 0);
				}
				cmd.setLength(0);
			}
		}
		if (cmd.toString().trim().length() > 0) {
			try (Statement st = c.createStatement()) {
				st.execute(traduz(cmd.toString()));
			}
		}
		return total;
	}

	/** The one SQL Server form H2 lacks: the bare table hint "TABLE (NOLOCK)". */
	public static String traduz(String sql) {
		return sql.replaceAll("(?i)\\b(?!WITH\\b)(\\w+)\\s*\\(\\s*NOLOCK\\s*\\)", "$1 WITH (NOLOCK)");
	}

	public static PreparedStatement preparar(String sql, List<Object> args) throws Exception {
		PreparedStatement ps = conexao().prepareStatement(traduz(sql));
		vincular(ps, args);
		return ps;
	}

	public static void vincular(PreparedStatement ps, List<Object> args) throws Exception {
		for (int i = 0; args != null && i < args.size(); i++) {
			ps.setObject(i + 1, paraBanco(args.get(i)));
		}
	}

	/** Values as the driver takes them: a Character as text, a Boolean as S/N. */
	public static Object paraBanco(Object v) {
		if (v instanceof Character) {
			return v.toString();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "S" : "N";
		}
		if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		return v;
	}

	/** Values as the host hands them: numbers as BigDecimal, dates as Timestamp, text as String. */
	public static Object doBanco(Object v) throws Exception {
		if (v instanceof BigDecimal || v == null || v instanceof String || v instanceof Timestamp) {
			return v;
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		}
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		return v;
	}

	/** Runs a query and returns each row's values by column label. */
	public static List<java.util.Map<String, Object>> consultar(String sql, List<Object> args) throws Exception {
		List<java.util.Map<String, Object>> linhas = new ArrayList<>();
		try (PreparedStatement ps = preparar(sql, args); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				java.util.Map<String, Object> linha = new java.util.LinkedHashMap<>();
				for (int i = 1; i <= n; i++) {
					linha.put(rs.getMetaData().getColumnLabel(i), doBanco(rs.getObject(i)));
				}
				linhas.add(linha);
			}
		}
		return linhas;
	}

	public static int executar(String sql, List<Object> args) throws Exception {
		try (PreparedStatement ps = preparar(sql, args)) {
			return ps.executeUpdate();
		}
	}
}
