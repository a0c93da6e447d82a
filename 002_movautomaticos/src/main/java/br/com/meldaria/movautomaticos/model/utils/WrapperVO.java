/*
 * Presents a Jape persistent local entity both as the entity itself and as its DynamicVO. The
 * first DynamicVO call loads the entity's value object through checkVO and caches it in entityVO.
 * Every DynamicVO method then reads and writes that cached copy, so edits stay in memory until
 * persist writes them back with setValueObject and drops the cache; the next access reloads from
 * the entity. The PersistentLocalEntity methods go straight to the wrapped entity and skip the
 * cache. persistAutoTran and persistInNewTran run persist inside a Jape transaction.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public class WrapperVO implements EntityVO, DynamicVO, PersistentLocalEntity {

	private static final long serialVersionUID = 1L;

	// Entidade local do Jape;
	private PersistentLocalEntity perLocalEntity;

	// Instancia de EntityVO da entidade local;
	private DynamicVO entityVO;

	/**
	 * An element that is already a WrapperVO is added as it is, so it is never wrapped twice; any
	 * other element gets a new wrapper. The output follows the input's iteration order.
	 */
	public static Collection<WrapperVO> toList(Collection<PersistentLocalEntity> list) {
		Collection<WrapperVO> listVO = new ArrayList<WrapperVO>();
		for (PersistentLocalEntity itemPLE : list) {
			if (!(itemPLE instanceof WrapperVO)) {
				listVO.add(new WrapperVO(itemPLE));
			} else {
				listVO.add((WrapperVO) itemPLE);
			}
		}
		return listVO;
	}

	/**
	 * Only stores the entity. Nothing is loaded until the first property access.
	 */
	public WrapperVO(PersistentLocalEntity perLocalEntity) {
		this.perLocalEntity = perLocalEntity;
	}

	// Carrega o EntityVO da entidade local;
	private void checkVO() {
		// The DynamicVO overrides that call this declare no checked exceptions, so a failure while
		// loading is rethrown as a RuntimeException.
		try {
			if (entityVO == null)
				entityVO = (DynamicVO) perLocalEntity.getValueObject();
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	/*
	 * Carrega o EntityVO da entidade local;
	 */
	public void loadVO() throws Exception {
		// Same load as checkVO, but a failure reaches the caller as a checked exception. If a copy
		// is already cached, nothing happens and pending edits are kept.
		if (entityVO == null)
			entityVO = (DynamicVO) perLocalEntity.getValueObject();
	};

	/*
	 * Refaz o EntityVO da entidade local;
	 */
	public void reloadVO() throws Exception {
		// Drops the cached copy and any unsaved edits in it.
		entityVO = (DynamicVO) perLocalEntity.getValueObject();
	};

	/*
	 * Persiste a classe na sessao atual;
	 */
	public void persist() throws Exception {
		// If nothing was ever loaded, nothing is written. Clearing the cache makes the next access
		// read the entity again.
		if (entityVO != null) {
			perLocalEntity.setValueObject(entityVO);
			entityVO = null;
		}
	};

	/*
	 * Persiste a classe, controlando a sessao;
	 */
	public void persistAutoTran() throws Exception {
		// Joins the current transaction when there is one; otherwise opens its own session.
		if (JapeSession.getCurrentSession().hasTransaction()) {
			persist();
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				// persist runs inside a transaction on the session just opened.
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						persist();
					}

				});
			} finally {
				// The session is closed even when persist fails.
				JapeSession.close(hnd);
			}
		}
	};

	/*
	 * Persiste a classe em uma nova sessao;
	 */
	public void persistInNewTran() throws Exception {
		// Always opens a new session and transaction, even when a transaction is already active.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					persist();
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	};

	/*
	 * Sinonimo para setProperty do valueObject;
	 */
	public void set(String property, Object value) {
		// Routing through setProperty means this also triggers the lazy load; get does the same
		// through getProperty.
		setProperty(property, value);
	}

	/*
	 * Sinonimo para getProperty do valueObject;
	 */
	public Object get(String property) {
		return getProperty(property);
	}

	/**
	 * Each DynamicVO method calls checkVO first, so whichever one is called first loads the value
	 * object.
	 */
	@Override
	public BigDecimal asBigDecimal(String prop) {
		checkVO();
		return entityVO.asBigDecimal(prop);
	}

	@Override
	public BigDecimal asBigDecimalOrZero(String prop) {
		checkVO();
		return entityVO.asBigDecimalOrZero(prop);
	}

	@Override
	public byte[] asBlob(String prop) {
		checkVO();
		return entityVO.asBlob(prop);
	}

	@Override
	public boolean asBoolean(String prop) {
		checkVO();
		return entityVO.asBoolean(prop);
	}

	@Override
	public char[] asClob(String prop) {
		checkVO();
		return entityVO.asClob(prop);
	}

	@Override
	public Collection asCollection(String prop) {
		checkVO();
		return entityVO.asCollection(prop);
	}

	@Override
	public double asDouble(String prop) {
		checkVO();
		return entityVO.asDouble(prop);
	}

	@Override
	public DynamicVO asDymamicVO(String prop) {
		checkVO();
		return entityVO.asDymamicVO(prop);
	}

	@Override
	public int asInt(String prop) {
		checkVO();
		return entityVO.asInt(prop);
	}

	@Override
	public long asLong(String prop) {
		checkVO();
		return entityVO.asLong(prop);
	}

	@Override
	public String asString(String prop) {
		checkVO();
		return entityVO.asString(prop);
	}

	@Override
	public Timestamp asTimestamp(String prop) {
		checkVO();
		return entityVO.asTimestamp(prop);
	}

	@Override
	public DynamicVO buildClone() {
		// The clone is taken from the cached copy, so it includes edits not yet persisted.
		checkVO();
		return entityVO.buildClone();
	}

	@Override
	public void clean() {
		checkVO();
		entityVO.clean();
	}

	@Override
	public void clearReferences() {
		checkVO();
		entityVO.clearReferences();
	}

	@Override
	public boolean containsProperty(String name) {
		checkVO();
		return entityVO.containsProperty(name);
	}

	@Override
	public void copyPersistentPropertiesTo(DynamicVO other) {
		checkVO();
		entityVO.copyPersistentPropertiesTo(other);
	}

	@Override
	public boolean dataEquals(Object otherData) {
		checkVO();
		return entityVO.dataEquals(otherData);
	}

	/**
	 * This overloads equals for a DynamicVO argument and does not override Object.equals; it
	 * compares the cached copy with vo.
	 */
	@Override
	public boolean equals(DynamicVO vo) {
		checkVO();
		return entityVO.equals(vo);
	}

	@Override
	public String getElementName() {
		checkVO();
		return entityVO.getElementName();
	}

	@Override
	public Object getPrimaryKey() {
		checkVO();
		return entityVO.getPrimaryKey();
	}

	@Override
	public Object getProperty(String name) {
		checkVO();
		return entityVO.getProperty(name);
	}

	@Override
	public Object getUserObject() {
		checkVO();
		return entityVO.getUserObject();
	}

	@Override
	public String getValueObjectID() {
		checkVO();
		return entityVO.getValueObjectID();
	}

	@Override
	public boolean isDeleted() {
		checkVO();
		return entityVO.isDeleted();
	}

	@Override
	public boolean isProxyProperty(String name) {
		checkVO();
		return entityVO.isProxyProperty(name);
	}

	@Override
	public Iterator iterator() {
		checkVO();
		return entityVO.iterator();
	}

	@Override
	public void lock(String propertyName) {
		checkVO();
		entityVO.lock(propertyName);
	}

	@Override
	public void resolveProxies() {
		checkVO();
		entityVO.resolveProxies();
	}

	@Override
	public void setAceptTransientProperties(boolean b) {
		checkVO();
		entityVO.setAceptTransientProperties(b);
	}

	@Override
	public void setDeleted(boolean deletedStatus) {
		checkVO();
		entityVO.setDeleted(deletedStatus);
	}

	@Override
	public void setElementName(String name) {
		checkVO();
		entityVO.setElementName(name);
	}

	@Override
	public void setPrimaryKey(Object primaryKey) {
		checkVO();
		entityVO.setPrimaryKey(primaryKey);
	}

	@Override
	public void setProperty(String name, Object value) {
		checkVO();
		entityVO.setProperty(name, value);
	}

	@Override
	public void setUserObject(Object value) {
		checkVO();
		entityVO.setUserObject(value);
	}

	@Override
	public DynamicVO wrapInterface(Class c) {
		checkVO();
		return entityVO.wrapInterface(c);
	}

	@Override
	public void setValueObject(EntityVO vo) throws PersistenceException {
		perLocalEntity.setValueObject(vo);
	}

	@Override
	public boolean isValid() {
		return perLocalEntity.isValid();
	}

	@Override
	public void makeActive() {
		perLocalEntity.makeActive();
	}

	@Override
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return perLocalEntity.getEJBLocalHome();
	}

	@Override
	public EntityVO getValueObject() throws PersistenceException {
		return perLocalEntity.getValueObject();
	}

	@Override
	public EntityVO getValueObject(String name) throws PersistenceException {
		return perLocalEntity.getValueObject(name);
	}

	@Override
	public EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException {
		return perLocalEntity.getValueObject(name, loadPolicy);
	}

	@Override
	public boolean isIdentical(EJBLocalObject arg0) throws EJBException {
		return perLocalEntity.isIdentical(arg0);
	}

	@Override
	public void remove() throws RemoveException, EJBException {
		perLocalEntity.remove();
	}

	public PersistentLocalEntity getPersistentLocalEntity() {
		return perLocalEntity;
	}
	
    @Override
    public String toString() {
        try {
            if (perLocalEntity == null) {
                return null;
            }
            EntityVO valueObject = perLocalEntity.getValueObject();
            return valueObject == null ? null : ((DynamicVO) valueObject).toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
