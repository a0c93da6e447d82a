package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalObject;

/** Stand-in of the ERP host's entity (not the host's own code): one record, written through. */
public interface PersistentLocalEntity extends EJBLocalObject {
	/** Writes the object's values back to the record (update listeners fire). */
	void setValueObject(EntityVO vo) throws PersistenceException;
	boolean isValid();
	void makeActive();
	/** The record as it stands now. */
	EntityVO getValueObject() throws PersistenceException;
	EntityVO getValueObject(String name) throws PersistenceException;
	EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException;
}
