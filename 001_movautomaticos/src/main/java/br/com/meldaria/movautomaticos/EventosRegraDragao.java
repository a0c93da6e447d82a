/*
 * Applies persistence-event rules to notes and their items. After an insert, and after an update
 * of any entity other than a note header, it fills an automatically inserted item's discount from
 * its stored percentage and recalculates the item's taxes. After a note header update whose
 * STATUSNOTA moves to "L" from any other value, it passes the header's key to AutomationsHelper.
 * The before-events and afterDelete do nothing.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Regra;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;
import br.com.meldaria.movautomaticos.model.utils.MovAutomaticosUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class EventosRegraDragao implements Regra {
	private static final long serialVersionUID = -6900272850429265222L;

	@Override
	public void afterDelete(ContextoRegra arg0) throws Exception {
	}

	@Override
	public void afterInsert(ContextoRegra contexto) throws Exception {
		// Runs for every inserted entity; aplicadescontopadrao itself does nothing unless the
		// entity is ItemNota.
		aplicadescontopadrao(contexto);
	}

	@Override
	public void afterUpdate(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		if (preES.getDao().getEntityName() != null) {

			if (preES.getDao().getEntityName().equals("CabecalhoNota")) {
				DynamicVO newCabVO = preES.getNewVO();
				DynamicVO oldCabVO = preES.getOldVO();

				// Automations fire only on the transition into "L", so later updates of a header
				// already at "L" do not run them again.
				if ((!oldCabVO.asString("STATUSNOTA").equals("L")) && newCabVO.asString("STATUSNOTA").equals("L")) {

					processingAutomations(preES);

				}
			} else {
				// Non-header updates reuse the discount routine, which again acts only on
				// ItemNota.
				aplicadescontopadrao(contexto);
			}
		}
	}

	private void aplicadescontopadrao(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try {
			if ((preES.getDao() != null) && (preES.getDao().getEntityName() != null)) {
				if (preES.getDao().getEntityName().equals("ItemNota")) {
					DynamicVO itemVO = preES.getNewVO();
					// The header is loaded to read its operation type's FORCARETIRADESC flag.
					DynamicVO cabVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							itemVO.asBigDecimal("NUNOTA"));

					// Discount is applied only when the operation does not force discount removal
					// and the item is flagged "S" in AD_INSERCAOAUT; a null flag counts as empty,
					// not "S".
					if (!"S".equals(cabVO.asString("TipoOperacao.FORCARETIRADESC"))
							&& "S".equals(StringUtils.getNullAsEmpty(itemVO.asString("AD_INSERCAOAUT")))) {
						// The stored item is reloaded by NUNOTA and SEQUENCIA so the changes are
						// written through its persistent entity.
						PersistentLocalEntity pleIte = dwfFacade.findEntityByPrimaryKey("ItemNota",
								new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

						ItemNotaVO iteproVO = (ItemNotaVO) ((DynamicVO) pleIte.getValueObject())
								.wrapInterface(ItemNotaVO.class);
						BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
						// Transient properties are accepted before INFORMARPRECO is set on the
						// wrapped item.
						iteproVO.setAceptTransientProperties(true);
						iteproVO.setProperty("INFORMARPRECO", Boolean.TRUE);
						iteproVO.setProperty("QTDNEG", qtdNeg);
						iteproVO.setProperty("VLRUNIT", iteproVO.asBigDecimalOrZero("VLRUNIT"));
						iteproVO.setProperty("PERCDESC", iteproVO.asBigDecimalOrZero("AD_PERCDESCBKPLEO"));
						// Discount value is percentage × unit price × quantity / 100; for example
						// 10 × 50 × 4 × 0.01 gives 20.
						iteproVO.setProperty("VLRDESC",
								iteproVO.asBigDecimalOrZero("AD_PERCDESCBKPLEO")
										.multiply(iteproVO.asBigDecimal("VLRUNIT").multiply(qtdNeg))
										.multiply(BigDecimalUtil.valueOf("0.01")));

						iteproVO.setProperty("AD_APLICOUDESC", "S");
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						// Taxes are recalculated only after price, quantity and discount are set,
						// so they use the discounted values.
						impostosHelpper.calcularImpostosItem(iteproVO, itemVO.asBigDecimal("CODPROD"));

						pleIte.setValueObject(iteproVO);

					}

				}
			}

		} catch (Exception e) {
			// A failure refuses the item save, rather than saving it without the discount.
			throw new Exception("Erro ao aplicar valores do pedido primitivo", e);
		}

	}

	private void processingAutomations(PrePersistEntityState preES) throws Exception {
		DynamicVO newVO = preES.getNewVO();
		String entityName = preES.getDao().getEntityName();
		// The key values come from the new row, in the order the DAO returns them.
		Object[] pks = preES.getDao().getPrimaryKeyFromValueObject(newVO).getValues();
		Collection<EntityKeyMember> members = preES.getDao().getEntity().getEntityKey().getMembers();
		// The key query and the primary field name are both derived from the entity key members.
		String queryPk = MovAutomaticosUtils.buildQueryPk(members);
		String fieldKey = MovAutomaticosUtils.primaryFieldName(members);
		Object fieldValue = newVO.getProperty(fieldKey);

		AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, pks, "AT");

		automations.setFieldKey(fieldKey);
		automations.setValueKey(fieldValue);
		// analizeBuild runs last, after the key field and its value have been set on the helper.
		automations.analizeBuild();
	}

	@Override
	public void beforeDelete(ContextoRegra arg0) throws Exception {
	}

	@Override
	public void beforeInsert(ContextoRegra contexto) throws Exception {
	}

	@Override
	public void beforeUpdate(ContextoRegra arg0) throws Exception {
	}

}
