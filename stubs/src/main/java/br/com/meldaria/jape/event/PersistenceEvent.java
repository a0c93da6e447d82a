package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class PersistenceEvent {
	private final DynamicVO vo;
	private final DynamicVO oldVO;
	private final EntityDAO targetDAO;
	private final EntityMetaData entity;

	public PersistenceEvent(DynamicVO vo, DynamicVO oldVO, EntityDAO targetDAO, EntityMetaData entity) {
		this.vo = vo;
		this.oldVO = oldVO;
		this.targetDAO = targetDAO;
		this.entity = entity;
	}

	/** The record being saved, or the one being deleted. */
	public Object getVo() {
		return vo;
	}

	/** The record as stored before an update or delete; null on insert. */
	public Object getOldVO() {
		return oldVO;
	}

	public EntityDAO getTargetDAO() {
		return targetDAO;
	}

	public EntityMetaData getEntity() {
		return entity;
	}
}
