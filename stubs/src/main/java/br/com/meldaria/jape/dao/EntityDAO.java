package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import standin.Banco;
import standin.Entidade;
import standin.ObjetoValor;
import standin.Persistencia;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the ERP host's entity DAO (not the host's own code), over the entity dictionary. */
public class EntityDAO {

	/** The SQL a finder runs, which the caller may rewrite before running it. */
	public static class ExecutableSQLCommand {
		private String sqlCommand;
		private final Object[] args;
		private final int limite;

		public ExecutableSQLCommand(String sqlCommand, Object[] args, int limite) {
			this.sqlCommand = sqlCommand;
			this.args = args;
			this.limite = limite;
		}

		public String getSqlCommand() {
			return sqlCommand;
		}

		public void setSqlCommand(String sqlCommand) {
			this.sqlCommand = sqlCommand;
		}

		/** Runs on the wrapper's connection; the caller closes the result. */
		public ResultSet exec(JdbcWrapper jdbc) throws Exception {
			PreparedStatement ps = jdbc.getConnection().prepareStatement(Banco.traduz(sqlCommand));
			Banco.vincular(ps, args == null ? null : Arrays.asList(args));
			ps.setMaxRows(Math.max(limite, 0));
			ps.closeOnCompletion();
			return ps.executeQuery();
		}
	}

	/** The entity's fields by name. */
	public static class SQLProvider {
		private final Entidade entidade;

		SQLProvider(Entidade entidade) {
			this.entidade = entidade;
		}

		public Map<String, EntityPropertyDescriptor> getAllFieldsByName() {
			Map<String, EntityPropertyDescriptor> m = new LinkedHashMap<>();
			for (String col : entidade.colunas().keySet()) {
				String prop = entidade.propriedade(col);
				m.put(prop, new EntityPropertyDescriptor());
			}
			return m;
		}
	}

	private final Entidade entidade;

	public EntityDAO(Entidade entidade) {
		this.entidade = entidade;
	}

	public String getEntityName() {
		return entidade.getNome();
	}

	public EntityMetaData getEntity() {
		return new EntityMetaData(entidade);
	}

	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		return Persistencia.chaveDe(entidade, vo);
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider(entidade);
	}

	/** The text converted to the field's type. */
	public Object getFieldTypedValue(String valor, String campo) {
		return Persistencia.tipar(entidade, entidade.coluna(campo), valor);
	}

	public EntityVO getDefaultValueObjectInstance() {
		return new ObjetoValor(entidade);
	}
}
