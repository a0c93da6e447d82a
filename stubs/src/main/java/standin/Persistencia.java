package standin;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's persistence (not the host itself): reads and writes an entity's
 * table, and fires the persistence listeners registered on it (Extensoes) around every insert,
 * update and delete.
 */
public class Persistencia {

	public static String selecao(Entidade e) {
		return "SELECT " + e.getTabela() + ".* /*SQL_92_JOINED_FIELDS*/ FROM " + e.getTabela();
	}

	public static String ordemChaveDesc(Entidade e) {
		StringBuilder o = new StringBuilder();
		for (String k : e.getChave()) {
			o.append(o.length() > 0 ? ", " : "").append(e.coluna(k)).append(" DESC");
		}
		return o.toString();
	}

	/** A row read into an object of the entity. */
	public static ObjetoValor ler(Entidade e, ResultSet rs) throws Exception {
		ObjetoValor vo = new ObjetoValor(e);
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			vo.setProperty(e.propriedade(rs.getMetaData().getColumnName(i)), Banco.doBanco(rs.getObject(i)));
		}
		vo.setPrimaryKey(vo.chave());
		return vo;
	}

	public static List<ObjetoValor> lerTodos(Entidade e, ResultSet rs) throws Exception {
		List<ObjetoValor> l = new ArrayList<>();
		while (rs.next()) {
			l.add(ler(e, rs));
		}
		return l;
	}

	/** Rows by a where clause over the entity's columns (empty: all), ordered, at most limite (0: all). */
	public static List<ObjetoValor> buscar(Entidade e, String where, List<Object> args, String ordem, int limite) {
		String sql = selecao(e) + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where)
				+ (ordem == null || ordem.trim().isEmpty() ? "" : " ORDER BY " + ordem);
		try (PreparedStatement ps = Banco.preparar(sql, args)) {
			ps.setMaxRows(Math.max(limite, 0));
			try (ResultSet rs = ps.executeQuery()) {
				return lerTodos(e, rs);
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage() + " [" + sql + "]", ex);
		}
	}

	private static String whereChave(Entidade e) {
		StringBuilder w = new StringBuilder();
		for (String k : e.getChave()) {
			w.append(w.length() > 0 ? " AND " : "").append(e.coluna(k)).append(" = ?");
		}
		return w.toString();
	}

	public static Object[] valoresChave(Object chave) {
		if (chave instanceof EntityPrimaryKey) {
			return ((EntityPrimaryKey) chave).getValues();
		}
		if (chave instanceof Object[]) {
			return (Object[]) chave;
		}
		return new Object[] { chave };
	}

	/** The record with that key; its absence is an error. */
	public static ObjetoValor porChave(Entidade e, Object chave) throws PersistenceException {
		Object[] valores = valoresChave(chave);
		if (valores.length != e.getChave().size()) {
			throw new PersistenceException("Chave inválida para " + e.getNome() + ": " + Arrays.toString(valores));
		}
		List<ObjetoValor> l = buscar(e, whereChave(e), Arrays.asList(valores), null, 1);
		if (l.isEmpty()) {
			throw new PersistenceException("Registro não encontrado: " + e.getNome() + " " + Arrays.toString(valores));
		}
		return l.get(0);
	}

	/**
	 * Inserts the object's column properties. A key property left empty and numeric gets MAX+1
	 * (within the other key values), and is set on the object.
	 */
	public static ObjetoValor inserir(Entidade e, DynamicVO vo) throws Exception {
		Extensoes.evento(e, "beforeInsert", vo, null);
		List<String> chave = e.getChave();
		for (int i = 0; i < chave.size(); i++) {
			String col = e.coluna(chave.get(i));
			if (vo.getProperty(chave.get(i)) == null && e.ehNumero(col)) {
				StringBuilder w = new StringBuilder();
				List<Object> args = new ArrayList<>();
				for (int j = 0; j < chave.size(); j++) {
					if (j != i && vo.getProperty(chave.get(j)) != null) {
						w.append(w.length() > 0 ? " AND " : " WHERE ").append(e.coluna(chave.get(j))).append(" = ?");
						args.add(vo.getProperty(chave.get(j)));
					}
				}
				Object max = Banco.consultar("SELECT COALESCE(MAX(" + col + "), 0) + 1 AS PROX FROM " + e.getTabela() + w, args).get(0).get("PROX");
				vo.setProperty(chave.get(i), new BigDecimal(max.toString()).setScale(0));
			}
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder marcas = new StringBuilder();
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, Object> c : valoresPorColuna(e, vo).entrySet()) {
			cols.append(cols.length() > 0 ? ", " : "").append(c.getKey());
			marcas.append(marcas.length() > 0 ? ", " : "").append("?");
			args.add(c.getValue());
		}
		Banco.executar("INSERT INTO " + e.getTabela() + " (" + cols + ") VALUES (" + marcas + ")", args);
		ObjetoValor gravado = porChave(e, chaveDe(e, vo));
		vo.setPrimaryKey(gravado.chave());
		Extensoes.evento(e, "afterInsert", vo, null);
		return gravado;
	}

	/** The object's values by column, each column once (the first property naming it wins). */
	private static Map<String, Object> valoresPorColuna(Entidade e, DynamicVO vo) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Iterator<?> it = vo.iterator(); it.hasNext();) {
			String prop = (String) it.next();
			String col = e.coluna(prop);
			if (col != null && !m.containsKey(col)) {
				m.put(col, vo.getProperty(prop));
			}
		}
		return m;
	}

	public static EntityPrimaryKey chaveDe(Entidade e, DynamicVO vo) {
		Object[] v = new Object[e.getChave().size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = vo.getProperty(e.getChave().get(i));
		}
		return new EntityPrimaryKey(v);
	}

	/** Writes the object's column properties over the record with that key; returns its new key. */
	public static EntityPrimaryKey atualizar(Entidade e, Object[] chave, DynamicVO vo) throws Exception {
		ObjetoValor antigo = porChave(e, chave);
		Extensoes.evento(e, "beforeUpdate", vo, antigo);
		StringBuilder sets = new StringBuilder();
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, Object> c : valoresPorColuna(e, vo).entrySet()) {
			sets.append(sets.length() > 0 ? ", " : "").append(c.getKey()).append(" = ?");
			args.add(c.getValue());
		}
		args.addAll(Arrays.asList(chave));
		if (sets.length() > 0) {
			Banco.executar("UPDATE " + e.getTabela() + " SET " + sets + " WHERE " + whereChave(e), args);
		}
		EntityPrimaryKey nova = chaveDe(e, vo);
		for (Object v : nova.getValues()) {
			if (v == null) {
				nova = new EntityPrimaryKey(chave);
			}
		}
		Extensoes.evento(e, "afterUpdate", vo, antigo);
		return nova;
	}

	public static void excluir(Entidade e, Object[] chave) throws Exception {
		ObjetoValor antigo = porChave(e, chave);
		Extensoes.evento(e, "beforeDelete", antigo, antigo);
		Banco.executar("DELETE FROM " + e.getTabela() + " WHERE " + whereChave(e), Arrays.asList(chave));
		Extensoes.evento(e, "afterDelete", antigo, antigo);
	}

	/** Column values typed for the entity from text (numbers, dates, text). */
	public static Object tipar(Entidade e, String coluna, String texto) {
		if (texto == null || texto.equalsIgnoreCase("null")) {
			return null;
		}
		if (e.ehNumero(coluna)) {
			return new BigDecimal(texto);
		}
		if (e.ehData(coluna)) {
			return java.sql.Timestamp.valueOf(texto.length() == 10 ? texto + " 00:00:00" : texto);
		}
		return texto;
	}
}
