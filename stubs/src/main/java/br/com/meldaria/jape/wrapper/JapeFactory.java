package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/** Stand-in of the ERP host (not the host's own code): a DAO of one entity by name. */
public class JapeFactory {

	public static class JapeWrapper {
		private final String entidade;

		JapeWrapper(String entidade) {
			this.entidade = entidade;
		}

		public DynamicVO findByPK(Object... chave) throws Exception {
			return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entidade, chave);
		}
	}

	public static JapeWrapper dao(String entidade) {
		return new JapeWrapper(entidade);
	}
}
