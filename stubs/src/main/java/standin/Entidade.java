package standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's entity metadata (not the host itself): one line of the entity
 * dictionary. Its columns are read from the table; property names equal column names except
 * where the dictionary maps them.
 */
public class Entidade {

	/** A reference the code walks as a path: local properties matched to the target's. */
	public static class Referencia {
		public final String nome;
		public final String alvo;
		public final List<String[]> pares = new ArrayList<>();

		Referencia(String nome, String alvo) {
			this.nome = nome;
			this.alvo = alvo;
		}
	}

	private final String nome;
	private final String tabela;
	private final List<String> chave = new ArrayList<>();
	private final Map<String, String> propColuna = new LinkedHashMap<>();
	private final Map<String, Referencia> referencias = new LinkedHashMap<>();
	private Map<String, Integer> colunas;

	/**
	 * Reads "Nome TABELA CHAVE[,CHAVE] [propriedade=COLUNA ...] [Ref>Entidade(LOCAL[=REMOTA],...) ...]".
	 */
	public static Entidade ler(String linha) {
		String[] partes = linha.trim().split("\\s+");
		Entidade e = new Entidade(partes[0], partes[1]);
		for (String k : partes[2].split(",")) {
			e.chave.add(k);
		}
		for (int i = 3; i < partes.length; i++) {
			String p = partes[i];
			int seta = p.indexOf('>');
			if (seta > 0) {
				int abre = p.indexOf('(');
				Referencia r = new Referencia(p.substring(0, seta), p.substring(seta + 1, abre));
				for (String par : p.substring(abre + 1, p.length() - 1).split(",")) {
					String[] lr = par.split("=");
					r.pares.add(new String[] { lr[0], lr.length > 1 ? lr[1] : lr[0] });
				}
				e.referencias.put(r.nome, r);
			} else {
				String[] pc = p.split("=");
				e.propColuna.put(pc[0], pc[1].toUpperCase());
			}
		}
		return e;
	}

	public Entidade(String nome, String tabela) {
		this.nome = nome;
		this.tabela = tabela.toUpperCase();
	}

	public String getNome() {
		return nome;
	}

	public String getTabela() {
		return tabela;
	}

	/** Key property names, in key order. */
	public List<String> getChave() {
		return chave;
	}

	public Map<String, Referencia> getReferencias() {
		return referencias;
	}

	/** Column name to java.sql.Types, in table order. */
	public synchronized Map<String, Integer> colunas() {
		if (colunas == null) {
			Map<String, Integer> c = new LinkedHashMap<>();
			try (Statement st = Banco.conexao().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tabela + " WHERE 1=0")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					c.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
				}
			} catch (Exception ex) {
				throw new IllegalStateException("Tabela " + tabela + " da entidade " + nome + " indisponível: " + ex.getMessage(), ex);
			}
			colunas = c;
		}
		return colunas;
	}

	public void esquecerColunas() {
		colunas = null;
	}

	/** The column behind a property, or null when the property is no column. */
	public String coluna(String propriedade) {
		for (Map.Entry<String, String> e : propColuna.entrySet()) {
			if (e.getKey().equalsIgnoreCase(propriedade)) {
				return e.getValue();
			}
		}
		String c = propriedade.toUpperCase();
		return colunas().containsKey(c) ? c : null;
	}

	/** The property name a column is read under. */
	public String propriedade(String coluna) {
		for (Map.Entry<String, String> e : propColuna.entrySet()) {
			if (e.getValue().equalsIgnoreCase(coluna)) {
				return e.getKey();
			}
		}
		return coluna.toUpperCase();
	}

	public boolean ehNumero(String coluna) {
		Integer t = colunas().get(coluna);
		return t != null && (t == java.sql.Types.NUMERIC || t == java.sql.Types.DECIMAL || t == java.sql.Types.INTEGER
				|| t == java.sql.Types.BIGINT || t == java.sql.Types.SMALLINT || t == java.sql.Types.TINYINT
				|| t == java.sql.Types.DOUBLE || t == java.sql.Types.FLOAT || t == java.sql.Types.REAL);
	}

	public boolean ehData(String coluna) {
		Integer t = colunas().get(coluna);
		return t != null && (t == java.sql.Types.TIMESTAMP || t == java.sql.Types.DATE || t == java.sql.Types.TIME);
	}

	@Override
	public String toString() {
		return nome + "(" + tabela + ")";
	}
}
