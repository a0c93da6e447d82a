/*
 * Rewrites the onClick handler of a screen's launch event whenever a record carrying a RESOURCEID
 * is inserted, updated or deleted. Both paths follow the same lookup chain in the core facade: the
 * control property named resourceID whose value matches, its ControleTela, the control property
 * named entityName for that control, and then the first EventoControle of the control. Insert and
 * update point the handler at the dynaform launcher page for that entity name, and any missing
 * link raises an error. Delete sets the handler back to a dynaform expression for the entity, and
 * any missing link just ends the call.
 */
package br.com.meldaria.movautomaticos.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class DynaformModify extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Launcher URL template. The single %s receives the entity name, and the ${...} placeholders
	 * stay in the string as written.
	 */
	private static final String NOVO_EVENTO = "/movautomaticos/DynaformLauncher.xhtml5?mgeSession=${mge.session.id}&resourceID=${resourceID}&entityName=%s&pureDynaform=true&isFirstAccess=N";
	/**
	 * Handler written back on delete. %s becomes the entity name, so entity Parceiro gives
	 * ${dynaform:Parceiro}.
	 */
	private static final String EVENTO_ANTERIOR = "${dynaform:%s}";

	public void beforeInsert(PersistenceEvent evt) throws Exception {
		launcherDynamicFormModifyBuild(evt);
	}

	@Override
	public void beforeUpdate(PersistenceEvent evt) throws Exception {
		launcherDynamicFormModifyBuild(evt);
	}

	@Override
	public void beforeDelete(PersistenceEvent evt) throws Exception {
		launcherDynamicFormModifyRemove(evt);
	}

	private void launcherDynamicFormModifyBuild(PersistenceEvent evt) throws Exception {
		DynamicVO newVO = (DynamicVO) evt.getVo();

		// Opens a session of its own so the lookups and the handler change run inside it. The
		// finally block closes it even when a lookup throws.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

			// Procurar a tela corrente.
			String resourceID = newVO.asString("RESOURCEID");
			Collection<DynamicVO> controle = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "this.nome = 'resourceID' and this.valor = ?", new Object[] { resourceID }));
			// The exception propagates out of beforeInsert or beforeUpdate, so a RESOURCEID that
			// matches no screen makes the save fail.
			if (controle.size() == 0) {
				throw new Exception(String.format("N\u00e3o foi localizado nenhuma tela com o ID '%s'", resourceID));
			}

			// PropriedadeControleVO
			DynamicVO propriedadeControleVO = controle.iterator().next();
			// ControleTelaVO
			DynamicVO controleVO = coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", propriedadeControleVO.asBigDecimal("numeroControle"));

			// Procurar a instancia no propertyControl da tela
			Collection<DynamicVO> controleEntityCVO = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "TRDPCO.nome = 'entityName' and TRDPCO.nucontrole = ?", new Object[] { propriedadeControleVO.asBigDecimal("numeroControle") }));
			if (controleEntityCVO.size() == 0) {
				throw new Exception(String.format("N\u00e3o foi localizado nenhuma propriedade de instancia para o ID '%s'", resourceID));
			}
			// If several entityName properties exist for the control, only the first one returned
			// is used.
			DynamicVO controleEntityVO = controleEntityCVO.iterator().next();

			// The event is loaded as a persistent entity rather than a plain VO, so the changed VO
			// can be set back on it below.
			Collection<PersistentLocalEntity> eventos = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.EventoControle", "this.numeroControle = ?", new Object[] { controleVO.asBigDecimal("numero") }));
			if (eventos.size() == 0) {
				throw new Exception(String.format("N\u00e3o foi localizado evento de lan\u00e7amento para a tela '%s', verifique se ela \u00e9 uma tela v\u00e1lida.", controleVO.asString("descricao")));
			}

			PersistentLocalEntity eventoPersistent = eventos.iterator().next();
			DynamicVO eventoVO = (DynamicVO) eventoPersistent.getValueObject();

			// A blank onClick counts as missing, so only screens that already have a click handler
			// are rewritten.
			if (StringUtils.getEmptyAsNull(eventoVO.asString("onClick")) == null) {
				throw new Exception(String.format("N\u00e3o foi localizado evento de clique para a tela '%s', verifique se ela \u00e9 uma tela v\u00e1lida.", controleVO.asString("descricao")));
			}

			String novoEvento = String.format(NOVO_EVENTO, controleEntityVO.asString("valor"));

			eventoVO.setProperty("onClick", novoEvento);
			eventoPersistent.setValueObject(eventoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void launcherDynamicFormModifyRemove(PersistenceEvent evt) throws Exception {
		DynamicVO oldVO = (DynamicVO) evt.getVo();

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

			// Procurar a tela corrente.
			String resourceID = oldVO.asString("RESOURCEID");
			Collection<DynamicVO> controle = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "this.nome = 'resourceID' and this.valor = ?", new Object[] { resourceID }));
			// On delete every missing link returns quietly, so removing a record never fails
			// because its screen setup is gone.
			if (controle.size() == 0) {
				return ;
			}

			// PropriedadeControleVO
			DynamicVO propriedadeControleVO = controle.iterator().next();
			// ControleTelaVO
			DynamicVO controleVO = coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", propriedadeControleVO.asBigDecimal("numeroControle"));

			// Procurar a instancia no propertyControl da tela
			Collection<DynamicVO> controleEntityCVO = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "TRDPCO.nome = 'entityName' and TRDPCO.nucontrole = ?", new Object[] { propriedadeControleVO.asBigDecimal("numeroControle") }));
			if (controleEntityCVO.size() == 0) {
				return ;
			}
			DynamicVO controleEntityVO = controleEntityCVO.iterator().next();

			Collection<PersistentLocalEntity> eventos = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.EventoControle", "this.numeroControle = ?", new Object[] { controleVO.asBigDecimal("numero") }));
			if (eventos.size() == 0) {
				return ;
			}

			PersistentLocalEntity eventoPersistent = eventos.iterator().next();
			DynamicVO eventoVO = (DynamicVO) eventoPersistent.getValueObject();

			if (StringUtils.getEmptyAsNull(eventoVO.asString("onClick")) == null) {
				return;
			}

			// Replaces the launcher URL set on insert or update with the dynaform expression for
			// the same entity name.
			String eventoAnterior = String.format(EVENTO_ANTERIOR, controleEntityVO.asString("valor"));

			eventoVO.setProperty("onClick", eventoAnterior);
			eventoPersistent.setValueObject(eventoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
