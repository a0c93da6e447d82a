package br.com.meldaria.jape.event;

import java.io.Serializable;

/** Stand-in of the ERP host's listener base (not the host's own code): every hook does nothing. */
public class PersistenceEventAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent evt) throws Exception {
	}

	public void afterInsert(PersistenceEvent evt) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent evt) throws Exception {
	}

	public void afterUpdate(PersistenceEvent evt) throws Exception {
	}

	public void beforeDelete(PersistenceEvent evt) throws Exception {
	}

	public void afterDelete(PersistenceEvent evt) throws Exception {
	}
}
