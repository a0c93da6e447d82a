package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Stand-in of the ERP host's database functions and procedures (not the host's own), as H2 aliases. */
public class Funcoes {

	/** N while nothing of the note is received (no item with a delivered or checked quantity), else S. */
	public static String validaRecebimento(Connection c, BigDecimal nuNota) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = ? AND (ISNULL(QTDENTREGUE,0) + ISNULL(QTDCONFERIDA,0)) > 0")) {
			ps.setBigDecimal(1, nuNota);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0 ? "S" : "N";
			}
		}
	}

	/** Marks the database session as updating (session variable @ATUALIZANDO). */
	public static void setAtualizando(Connection c, String valor) throws Exception {
		marcar(c, "ATUALIZANDO", valor);
	}

	/** Marks the database session as invoicing (session variable @FATURANDO). */
	public static void setFaturando(Connection c, String valor) throws Exception {
		marcar(c, "FATURANDO", valor);
	}

	private static void marcar(Connection c, String variavel, String valor) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("SET @" + variavel + " = ?")) {
			ps.setString(1, valor);
			ps.execute();
		}
	}
}
