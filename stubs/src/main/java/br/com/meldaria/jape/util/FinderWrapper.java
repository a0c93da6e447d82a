package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.EntityDAO;

import standin.Entidade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the ERP host's finder (not the host's own code): a where clause over one entity's
 * table. "this.", "EntityName." and the table name all name that table; properties whose column
 * differs are put in column terms; ? binds the arguments in order.
 */
public class FinderWrapper {

	private final String entityName;
	private final String where;
	private Object[] finderArguments;
	private String orderBy;
	private int limitedResultSize;
	private EntityDAO.ExecutableSQLCommand executableSqlCommand;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, new Object[0]);
	}

	public FinderWrapper(String entityName, String where, Object[] finderArguments) {
		this.entityName = entityName;
		this.where = where;
		this.finderArguments = finderArguments;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setFinderArguments(Object[] finderArguments) {
		this.finderArguments = finderArguments;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** The stand-in always keeps the SQL it runs as the executable command. */
	public void setBuildExecutableSql(boolean buildExecutableSql) {
	}

	public void setLimitedResultSize(int limitedResultSize) {
		this.limitedResultSize = limitedResultSize;
	}

	public EntityDAO.ExecutableSQLCommand getExecutableSqlCommand() {
		return executableSqlCommand;
	}

	/** Builds the SQL over the entity's table and keeps it as the executable command. */
	public EntityDAO.ExecutableSQLCommand montar(Entidade e) {
		String sql = standin.Persistencia.selecao(e);
		if (where != null && !where.trim().isEmpty()) {
			sql += " WHERE " + traduzir(e, where);
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sql += " ORDER BY " + traduzir(e, orderBy);
		}
		executableSqlCommand = new EntityDAO.ExecutableSQLCommand(sql, finderArguments, limitedResultSize);
		return executableSqlCommand;
	}

	static String traduzir(Entidade e, String texto) {
		Pattern p = Pattern.compile("(?<![\\w.])(this|" + Pattern.quote(e.getNome()) + "|" + Pattern.quote(e.getTabela()) + ")\\.(\\w+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(texto);
		StringBuffer s = new StringBuffer();
		while (m.find()) {
			String col = e.coluna(m.group(2));
			m.appendReplacement(s, Matcher.quoteReplacement(e.getTabela() + "." + (col == null ? m.group(2) : col)));
		}
		m.appendTail(s);
		return s.toString();
	}
}
