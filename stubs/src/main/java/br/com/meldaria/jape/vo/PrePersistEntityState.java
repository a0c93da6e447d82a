package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;

/**
 * Stand-in of the ERP host (not the host's own code): a record about to be saved, with its values
 * before (null on insert) and after.
 */
public class PrePersistEntityState {

	private final EntityDAO dao;
	private final DynamicVO newVO;
	private final DynamicVO oldVO;

	private PrePersistEntityState(EntityDAO dao, DynamicVO newVO, DynamicVO oldVO) {
		this.dao = dao;
		this.newVO = newVO;
		this.oldVO = oldVO;
	}

	/** Insert when oldVO is null, else update; the entity given beside them is not needed here. */
	public static PrePersistEntityState build(EntityFacade dwf, String entityName, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity ple) {
		return new PrePersistEntityState(dwf.getDAOInstance(entityName), newVO, oldVO);
	}

	public EntityDAO getDao() {
		return dao;
	}

	public DynamicVO getNewVO() {
		return newVO;
	}

	public DynamicVO getOldVO() {
		return oldVO;
	}
}
