package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import standin.Dicionario;
import standin.EntidadePersistente;
import standin.ObjetoValor;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in of the ERP host's note centre (not the host itself): includes and alters note headers
 * and items, confirms and deletes notes, each in a transaction with the business rules fired
 * before and after the write.
 */
public class CACHelper {

	public static void setupContext(ServiceContext ctx) {
		ServiceContext.setCurrent(ctx);
	}

	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, PrePersistEntityState state) throws Exception {
		return salvar(state);
	}

	/** Each item goes into note nuNota. */
	public void incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Collection<PrePersistEntityState> itens, boolean recalcular) throws Exception {
		for (PrePersistEntityState item : itens) {
			item.getNewVO().setProperty("NUNOTA", nuNota);
			salvar(item);
		}
	}

	/** STATUSNOTA goes to L; the rules see the note before and after. */
	public void processarConfirmacao(BigDecimal nuNota) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO antigo = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO novo = antigo.buildClone();
		novo.setProperty("STATUSNOTA", "L");
		salvar(PrePersistEntityState.build(dwf, "CabecalhoNota", novo, antigo, null));
	}

	/** Deletes the note and its items; the rules see the note being deleted. */
	public void excluirNota(BigDecimal nuNota) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO cab = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		PrePersistEntityState state = PrePersistEntityState.build(dwf, "CabecalhoNota", cab, cab, null);
		emTransacao(() -> {
			BarramentoRegra regras = new BarramentoRegra();
			regras.disparar("beforeDelete", state);
			dwf.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
			dwf.removeEntity("CabecalhoNota", new Object[] { nuNota });
			regras.disparar("afterDelete", state);
		});
	}

	/** Insert when there is no old value, else update of the record the old value names. */
	public static BarramentoRegra salvar(PrePersistEntityState state) throws Exception {
		BarramentoRegra regras = new BarramentoRegra();
		String entidade = state.getDao().getEntityName();
		emTransacao(() -> {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			if (state.getOldVO() == null) {
				regras.disparar("beforeInsert", state);
				dwf.createEntity(entidade, state.getNewVO());
				regras.disparar("afterInsert", state);
			} else {
				regras.disparar("beforeUpdate", state);
				EntityPrimaryKey chave = state.getDao().getPrimaryKeyFromValueObject(state.getOldVO());
				new EntidadePersistente(Dicionario.entidade(entidade), chave.getValues()).setValueObject(ObjetoValor.desembrulhar(state.getNewVO()));
				regras.disparar("afterUpdate", state);
			}
		});
		return regras;
	}

	private static void emTransacao(JapeSession.TXBlock bloco) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(bloco);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
