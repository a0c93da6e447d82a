package standin;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.Arrays;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Stand-in of the ERP host's entity (not the host's own code): one record by its key. Reading
 * gives the record as stored now; setValueObject and remove write through, listeners firing.
 */
public class EntidadePersistente implements PersistentLocalEntity {

	private final Entidade entidade;
	private Object[] chave;

	public EntidadePersistente(Entidade entidade, Object[] chave) {
		this.entidade = entidade;
		this.chave = chave;
	}

	@Override
	public EntityVO getValueObject() throws PersistenceException {
		return Persistencia.porChave(entidade, chave);
	}

	@Override
	public EntityVO getValueObject(String name) throws PersistenceException {
		return getValueObject();
	}

	@Override
	public EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException {
		return getValueObject();
	}

	@Override
	public void setValueObject(EntityVO vo) throws PersistenceException {
		try {
			chave = Persistencia.atualizar(entidade, chave, ObjetoValor.desembrulhar(vo)).getValues();
		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isValid() {
		try {
			Persistencia.porChave(entidade, chave);
			return true;
		} catch (PersistenceException e) {
			return false;
		}
	}

	@Override
	public void makeActive() {
	}

	@Override
	public EJBLocalHome getEJBLocalHome() {
		// Always null in this stub, unlike an EJB container's local object, whose getEJBLocalHome
		// gives the bean's local home interface.
		return null;
	}

	@Override
	public Object getPrimaryKey() {
		return new EntityPrimaryKey(chave);
	}

	@Override
	public boolean isIdentical(EJBLocalObject outro) {
		return outro instanceof EntidadePersistente && ((EntidadePersistente) outro).entidade == entidade
				&& Arrays.equals(((EntidadePersistente) outro).chave, chave);
	}

	@Override
	public void remove() throws RemoveException {
		try {
			Persistencia.excluir(entidade, chave);
		} catch (Exception e) {
			RemoveException r = new RemoveException(e.getMessage());
			r.initCause(e);
			throw r;
		}
	}

	public static EntidadePersistente de(DynamicVO vo) {
		ObjetoValor o = (ObjetoValor) ObjetoValor.desembrulhar(vo);
		return new EntidadePersistente(o.getEntidade(), o.chave().getValues());
	}
}
