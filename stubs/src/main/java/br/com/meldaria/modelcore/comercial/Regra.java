package br.com.meldaria.modelcore.comercial;

import java.io.Serializable;

/** Stand-in of the ERP host (not the host itself): a business rule of the commercial core. */
public interface Regra extends Serializable {
	void beforeInsert(ContextoRegra contexto) throws Exception;

	void beforeUpdate(ContextoRegra contexto) throws Exception;

	/** A rule with nothing to do before a delete may leave this out. */
	default void beforeDelete(ContextoRegra contexto) throws Exception {
	}

	void afterInsert(ContextoRegra contexto) throws Exception;

	void afterUpdate(ContextoRegra contexto) throws Exception;

	void afterDelete(ContextoRegra contexto) throws Exception;
}
