/*
 * Wraps an EntityFacade, by default the DWF one, and passes lookups, creation, removal, metadata
 * registration and JDBC access on to it. Entity results come back as WrapperVO objects, one at a
 * time or through WrapperVO.toList for finder collections. The AutoTran variants check whether the
 * current JapeSession already has a transaction. If it does, they act directly in it; if not, they
 * run the same call inside execWithTX on the session's top-most handle. The batch methods always
 * open a transaction block, so a whole collection is removed or persisted within it.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.FinalWrapper;

import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EntityFacadeW {

	/**
	 * Every method delegates to this facade; it is set once in a constructor and never reassigned.
	 */
	private EntityFacade dwf;

	public EntityFacadeW() {
		// Defaults to the DWF facade from EntityFacadeFactory.
		this(EntityFacadeFactory.getDWFFacade());
	}
	
	public EntityFacadeW(EntityFacade dwf) {
		this.dwf = dwf;
	}
	
	public static EntityFacadeW getNew() {
		return new EntityFacadeW();
	}
	
	public EntityFacade getDWF() {
		return dwf;
	}
	
	public EntityDAO getDAOInstance(String entityName) throws Exception {
		return dwf.getDAOInstance(entityName);
	}
	
	public DynamicVO newVO(String entityName) throws Exception {
		return (DynamicVO) dwf.getDefaultValueObjectInstance(entityName);
	}
	
	/**
	 * Example: with no open transaction, createEntity runs inside a new execWithTX block and its
	 * WrapperVO is handed back through finalVO; with a transaction open, createEntity is called
	 * directly.
	 */
	public WrapperVO createEntityInAutoTran(final String entityName, final DynamicVO vo) throws Exception {
		if (JapeSession.getCurrentSession().hasTransaction())
			return createEntity(entityName, vo);
		// The anonymous TXBlock cannot assign a local variable, so the created wrapper is passed
		// out through this holder and read after execWithTX returns.
		final FinalWrapper<WrapperVO> finalVO = new FinalWrapper<>();
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				finalVO.setWrapperReference(createEntity(entityName, vo));
			}
		});
		return finalVO.getWrapperReference();
	}
	
	public WrapperVO createEntity(String entityName, DynamicVO vo) throws Exception {
		return new WrapperVO(dwf.createEntity(entityName, vo));
	}
	
	public Collection<WrapperVO> findByDynamicFinder(String entityName, String where, Object paramValue) throws Exception {
		// A single parameter value is wrapped in a one-element array and passed to the array
		// overload.
		return findByDynamicFinder(entityName, where, new Object[] { paramValue });
	}
	
	public Collection<WrapperVO> findByDynamicFinder(String entityName, String where, Object[] paramValues) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, where, paramValues));
	}
	
	public Collection<WrapperVO> findByDynamicFinder(FinderWrapper finder) throws Exception {
		return WrapperVO.toList(dwf.findByDynamicFinder(finder));
	}
	
	public WrapperVO findEntityByPrimaryKey(String entityName, Object keyValue) throws Exception {
		// A key already given as an EntityPrimaryKey is used as is; any other value becomes a
		// one-column key.
		return new WrapperVO(dwf.findEntityByPrimaryKey(entityName, (keyValue instanceof EntityPrimaryKey) ? (EntityPrimaryKey) keyValue: new EntityPrimaryKey(new Object[] { keyValue })));
	}
	
	public WrapperVO findEntityByPrimaryKey(String entityName, Object[] keyValues) throws Exception {
		return new WrapperVO(dwf.findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)));
	}
	
	public WrapperVO findEntityByPrimaryKey(String entityName, EntityPrimaryKey key) throws Exception {
		return new WrapperVO(dwf.findEntityByPrimaryKey(entityName, key));
	}
	
	public DataSourceDescriptor getDSDescriptor() {
		return dwf.getDSDescriptor();
	}
	
	public JdbcWrapper getJdbcWrapper() {
		return dwf.getJdbcWrapper();
	}
	
	public JdbcWrapper getJdbcWrapper(String entityName) throws Exception {
		return dwf.getJdbcWrapper(entityName);
	}
	
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) throws Exception {
		return dwf.getPrimaryKeyFromXMLElement(entityName, pkElement);
	}
	
	public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) throws Exception {
		return dwf.getPrimaryKeyFromMap(entityName, data);
	}
	
	public void registryEntity(EntityMetaData entity) {
		dwf.registryEntity(entity);
	}
	
	public void registryEntity(EntityMetaData entity, EntityContainer entityContainer) {
		dwf.registryEntity(entity, entityContainer);
	}
	
	public int removeByCriteria(String entityName, String where, Object paramValue) throws Exception {
		// Uses the same one-element wrapping as the single-value finder; the returned int is
		// whatever removeByCriteria on the facade reports.
		return removeByCriteria(entityName, where, new Object[] { paramValue });
	}
	
	public int removeByCriteria(String entityName, String where, Object[] paramValues) throws Exception {
		return removeByCriteria(new FinderWrapper(entityName, where, paramValues));
	}
	
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		return dwf.removeByCriteria(finder);
	}
	
	/**
	 * Reuses the open transaction when hasTransaction is true; otherwise removeEntityInNewTran
	 * wraps the same call in execWithTX.
	 */
	public void removeEntityInAutoTran(String entityName, Object[] keyValues) throws Exception {
		if (JapeSession.getCurrentSession().hasTransaction()) {
			removeEntity(entityName, keyValues);
		} else {
			removeEntityInNewTran(entityName, keyValues);
		}
	}

	private void removeEntityInNewTran(final String entityName, final Object[] keyValues) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				removeEntity(entityName, keyValues);
			}
		});
	}
	
	public void removeEntity(String entityName, Object[] keyValues) throws Exception {
		dwf.removeEntity(entityName, keyValues);
	}
	
	/**
	 * Makes the same choice as the key-array overload, for a key already built as an
	 * EntityPrimaryKey.
	 */
	public void removeEntityInAutoTran(String entityName, EntityPrimaryKey key) throws Exception {
		if (JapeSession.getCurrentSession().hasTransaction()) {
			removeEntity(entityName, key);
		} else {
			removeEntityInNewTran(entityName, key);
		}
	}

	private void removeEntityInNewTran(final String entityName, final EntityPrimaryKey key) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				removeEntity(entityName, key);
			}
		});
	}
	
	public void removeEntity(String entityName, EntityPrimaryKey key) throws Exception {
		dwf.removeEntity(entityName, key);
	}
	
	public void restartEntity(String entityName) throws Exception {
		dwf.restartEntity(entityName);
	}
	
	public void transferDataToValueObject(String entityName, EntityVO vo, Map data) throws Exception {
		dwf.transferDataToValueObject(entityName, vo, data);
	}
	
	public void unregistryEntity(String entityName) {
		dwf.unregistryEntity(entityName);
	}

	/**
	 * Checks for a transaction and then calls createEntityInAutoTran, which makes the same check,
	 * so both paths end with the same result.
	 */
	public WrapperVO createEntityAutoTran(String entityName, DynamicVO vo) throws Exception {
		if (JapeSession.getCurrentSession().hasTransaction()) {
			return createEntity(entityName, vo);
		}
		return createEntityInAutoTran(entityName, vo);
	}

	/**
	 * Does not check hasTransaction: it always calls execWithTX and removes each wrapper of the
	 * collection inside that one block. An empty collection runs an empty block.
	 */
	public void removerLoteInNewTran(final Collection<WrapperVO> voColl)
			throws Exception {
		JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						for (WrapperVO vo : voColl) {
							vo.remove();
						}
					}
				});
	}

	/**
	 * Works like removerLoteInNewTran, but calls persist on each wrapper, in collection order,
	 * within one execWithTX block.
	 */
	public void persistLoteInNewTran(final Collection<WrapperVO> voColl)
			throws Exception {

				JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								for (WrapperVO vo : voColl) {
									vo.persist();
								}
							}
						});

	}
	
	/**
	 * Makes the same call as newVO; both cast the facade's default value object to DynamicVO.
	 */
	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return (DynamicVO) dwf.getDefaultValueObjectInstance(entityName);
	}

}
