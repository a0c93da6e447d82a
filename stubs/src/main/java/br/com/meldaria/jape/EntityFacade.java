/*
 * Resolves each entity by name through Dicionario and passes reads, inserts and deletes to
 * Persistencia. Finders run as SQL on a new JdbcWrapper, and a failing finder's message gets its
 * SQL text appended.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import standin.Banco;
import standin.Dicionario;
import standin.Entidade;
import standin.EntidadePersistente;
import standin.ObjetoValor;
import standin.Persistencia;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Stand-in of the ERP host's entity facade (not the host's own code): finds, creates, updates and
 * removes records of the entities in the dictionary, on the host database.
 */
public class EntityFacade {

	private static Entidade entidade(String nome) {
		return Dicionario.entidade(nome);
	}

	public EntityDAO getDAOInstance(String entityName) {
		return new EntityDAO(entidade(entityName));
	}

	public EntityVO getDefaultValueObjectInstance(String entityName) {
		return new ObjetoValor(entidade(entityName));
	}

	/** The key may be one value, an Object[] or an EntityPrimaryKey; a missing record is an error. */
	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws PersistenceException {
		ObjetoValor vo = Persistencia.porChave(entidade(entityName), key);
		return new EntidadePersistente(vo.getEntidade(), vo.chave().getValues());
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws PersistenceException {
		return Persistencia.porChave(entidade(entityName), key);
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		Collection<PersistentLocalEntity> l = new ArrayList<>();
		for (DynamicVO vo : findByDynamicFinderAsVO(finder)) {
			l.add(EntidadePersistente.de(vo));
		}
		return l;
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		Entidade e = entidade(finder.getEntityName());
		EntityDAO.ExecutableSQLCommand cmd = finder.montar(e);
		try (ResultSet rs = cmd.exec(getJdbcWrapper())) {
			return new ArrayList<>(Persistencia.lerTodos(e, rs));
		} catch (Exception ex) {
			throw new Exception(ex.getMessage() + " [" + cmd.getSqlCommand() + "]", ex);
		}
	}

	/** Inserts the record; an empty numeric key gets MAX+1 and is set on the object. */
	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
		Entidade e = entidade(entityName);
		ObjetoValor gravado = Persistencia.inserir(e, ObjetoValor.desembrulhar(vo));
		return new EntidadePersistente(e, gravado.chave().getValues());
	}

	/** Removes every record the finder gives, listeners firing; returns how many. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		Collection<PersistentLocalEntity> l = findByDynamicFinder(finder);
		for (PersistentLocalEntity ple : l) {
			ple.remove();
		}
		return l.size();
	}

	public void removeEntity(String entityName, Object[] keyValues) throws Exception {
		Persistencia.excluir(entidade(entityName), keyValues);
	}

	public void removeEntity(String entityName, EntityPrimaryKey key) throws Exception {
		removeEntity(entityName, key.getValues());
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public JdbcWrapper getJdbcWrapper(String entityName) {
		entidade(entityName);
		return new JdbcWrapper();
	}

	public DataSourceDescriptor getDSDescriptor() {
		return new DataSourceDescriptor();
	}

	/** The key from the element's children named after the key fields. */
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) {
		Entidade e = entidade(entityName);
		List<Object> v = new ArrayList<>();
		for (String k : e.getChave()) {
			v.add(Persistencia.tipar(e, e.coluna(k), pkElement.getChildText(k)));
		}
		return new EntityPrimaryKey(v.toArray());
	}

	public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) {
		List<Object> v = new ArrayList<>();
		for (String k : entidade(entityName).getChave()) {
			v.add(data.get(k));
		}
		return new EntityPrimaryKey(v.toArray());
	}

	public void registryEntity(EntityMetaData entity) {
		Dicionario.registrar(entity.getEntidade());
	}

	public void registryEntity(EntityMetaData entity, EntityContainer entityContainer) {
		registryEntity(entity);
	}

	public void unregistryEntity(String entityName) {
		Dicionario.remover(entityName);
	}

	/** Forgets what is known of the entity's table, to be read again. */
	public void restartEntity(String entityName) {
		entidade(entityName).esquecerColunas();
	}

	public void transferDataToValueObject(String entityName, EntityVO vo, Map data) {
		DynamicVO d = ObjetoValor.desembrulhar(vo);
		for (Iterator<?> it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> en = (Map.Entry<?, ?>) it.next();
			d.setProperty(String.valueOf(en.getKey()), en.getValue());
		}
	}
}
