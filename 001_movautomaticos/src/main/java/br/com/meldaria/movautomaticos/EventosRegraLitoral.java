/*
 * Reacts to inserts, updates and deletes of CabecalhoNota and ItemNota records. Before an item is
 * inserted it may zero ATUALESTOQUE. After an item is inserted or updated it rounds the quantity
 * up to the product's AGRUPMIN, copies price and discount from a linked origin item or from a
 * backup percent field, recalculates taxes and writes the stored item back through the entity
 * facade. When a header's STATUSNOTA moves into "L", the AutomationsHelper automations run and the
 * order may be duplicated for conference. Deleting a header removes its MovAutGerados rows and
 * undoes confirmation of linked order headers. Each item step reloads the stored item by NUNOTA
 * and SEQUENCIA instead of editing the value object being saved.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Regra;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;
import br.com.meldaria.movautomaticos.model.utils.MovAutomaticosUtils;
import br.com.meldaria.movautomaticos.model.utils.NotaHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class EventosRegraLitoral implements Regra {

	private static final long serialVersionUID = -6900272850429265222L;

	/**
	 * Runs before the insert, so atrasaAtualestoque edits the new value object itself rather than
	 * a stored record.
	 */
	public void beforeInsert(ContextoRegra c) throws Exception {
		atrasaAtualestoque(c);
	}

	public void beforeUpdate(ContextoRegra contexto) throws Exception {

	}

	/**
	 * aplicaAgrupamentoMinimo writes VLRDESC from the stored item's PERCDESC and VLRUNIT.
	 * Whichever step runs last decides the stored VLRDESC. Here it runs last; in
	 * afterUpdate it runs first.
	 */
	public void afterInsert(ContextoRegra contexto) throws Exception {
		aplicadescontopadrao(contexto);
		sincronizaPrecoDesconto(contexto);
		aplicaAgrupamentoMinimo(contexto);
	}

	public void afterUpdate(ContextoRegra contexto) throws Exception {

		PrePersistEntityState preES = contexto.getPrePersistEntityState();

		if (preES.getDao().getEntityName() != null) {
			if (preES.getDao().getEntityName().equals("CabecalhoNota")) {
				DynamicVO newCabVO = preES.getNewVO();
				DynamicVO oldCabVO = preES.getOldVO();

				// Automations and the conference step fire only on the transition of STATUSNOTA
				// into "L", not on later updates of a header that is already released.
				if (!oldCabVO.asString("STATUSNOTA").equals("L") && newCabVO.asString("STATUSNOTA").equals("L")) {
					processingAutomations(preES);

					// AD_CODTIPOPERCONF is read through the header's TipoOperacao relation. A
					// missing value reads as zero and skips the conference.
					if (newCabVO.asBigDecimalOrZero("TipoOperacao.AD_CODTIPOPERCONF").intValue() > 0) {
						geraConferencia(preES);
					}
				}
			} else {
				// Every entity other than CabecalhoNota reaches these calls, but each of them
				// checks for ItemNota itself. The two steps after aplicaAgrupamentoMinimo may
				// overwrite PERCDESC, VLRUNIT and VLRDESC when their conditions hold.
				aplicaAgrupamentoMinimo(contexto);
				aplicadescontopadrao(contexto);

				sincronizaPrecoDesconto(contexto);
			}
		}

	}

	/**
	 * Aplica o desconto padrão do mestre.
	 * 
	 * @param contexto
	 * @throws Exception
	 */
	private void aplicadescontopadrao(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			if (preES.getDao() != null && preES.getDao().getEntityName() != null
					&& (preES.getDao().getEntityName().equals("ItemNota"))) {
				DynamicVO itemVO = preES.getNewVO();

				DynamicVO cabVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						itemVO.asBigDecimal("NUNOTA"));
				// Applies only when the operation type does not have FORCARETIRADESC "S" and the
				// item has AD_INSERCAOAUT "S". A null AD_INSERCAOAUT is read as empty and fails
				// the check.
				if (!"S".equals(cabVO.asString("TipoOperacao.FORCARETIRADESC"))
						&& "S".equals(StringUtils.getNullAsEmpty(itemVO.asString("AD_INSERCAOAUT")))) {

					// The stored item is reloaded and edited instead of the value object being
					// saved, and it is written back with setValueObject at the end.
					PersistentLocalEntity pleIte = dwfFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					ItemNotaVO iteproVO = (ItemNotaVO) ((DynamicVO) pleIte.getValueObject())
							.wrapInterface(ItemNotaVO.class);

					// The quantity is rounded to the product's AGRUPMIN before the discount and
					// taxes are computed from it.
					BigDecimal qtdNeg = procAgrMinimo(itemVO.asBigDecimalOrZero("QTDNEG"),
							itemVO.asBigDecimalOrZero("CODPROD"));

					iteproVO.setAceptTransientProperties(true);
					iteproVO.setProperty("INFORMARPRECO", Boolean.TRUE);
					iteproVO.setProperty("QTDNEG", qtdNeg);
					iteproVO.setProperty("VLRUNIT", iteproVO.asBigDecimalOrZero("VLRUNIT"));
					iteproVO.setProperty("PERCDESC", iteproVO.asBigDecimalOrZero("AD_PERCDESCBKPLEO"));
					// The percent comes from AD_PERCDESCBKPLEO, and VLRDESC = percent × VLRUNIT ×
					// rounded quantity × 0.01. For example, 10 × 5.00 × 12 × 0.01 = 6.00.
					iteproVO.setProperty("VLRDESC", iteproVO.asBigDecimalOrZero("AD_PERCDESCBKPLEO")
							.multiply(iteproVO.asBigDecimal("VLRUNIT").multiply(qtdNeg)).multiply(BigDecimalUtil.valueOf("0.01")));
					iteproVO.setProperty("AD_APLICOUDESC", "S");

					// Taxes are recalculated after the quantity and discount change, and only then
					// is the value object written back.
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.calcularImpostosItem(iteproVO, itemVO.asBigDecimal("CODPROD"));

					pleIte.setValueObject(iteproVO);
				}
			}
		} catch (Exception e) {
			// Any failure in this step is caught and only printed, so the save goes on without the
			// discount being applied.
			System.out.print("Erro ao aplicar valores do pedido primitivo");
		}
	}

	/**
	 * Desconfima e apaga as notas de compras geradas no pedido de venda.
	 * 
	 * @param contexto
	 * @throws Exception
	 */
	private void desconfirmarNota(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		// Only a deleted CabecalhoNota is handled. The old value object holds the deleted header's
		// values.
		if (preES.getDao().getEntityName() != null && preES.getDao().getEntityName().equals("CabecalhoNota")) {
			System.out.println("Desconfirmando");
			DynamicVO oldCabVO = preES.getOldVO();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Two lookups find what was generated from the deleted header: headers whose
			// AD_NUNOTACONF points at it, and CompraVendavariosPedido rows for its NUNOTA.
			FinderWrapper buscaNotaVO = new FinderWrapper("CabecalhoNota",
					" AD_NUNOTACONF=" + oldCabVO.asBigDecimalOrZero("NUNOTA"));

			FinderWrapper buscaVarVO = new FinderWrapper("CompraVendavariosPedido",
					" NUNOTA=" + oldCabVO.asBigDecimalOrZero("NUNOTA"));

			Collection<PersistentLocalEntity> notaPer = dwfFacade.findByDynamicFinder(buscaNotaVO);
			Collection<PersistentLocalEntity> varPer = dwfFacade.findByDynamicFinder(buscaVarVO);

			// The MovAutGerados rows for the header are removed before any early return, so they
			// go even when no linked order is found.
			FinderWrapper buscaMovAut = new FinderWrapper("MovAutGerados",
					" NUNOTA=" + oldCabVO.asBigDecimalOrZero("NUNOTA"));
			dwfFacade.removeByCriteria(buscaMovAut);

			String query = "";
			// Linked headers take priority. Otherwise the first CompraVendavariosPedido row's
			// NUNOTAORIG selects the header, and when neither lookup finds anything there is
			// nothing to undo.
			if (!notaPer.isEmpty()) {
				query = "AD_NUNOTACONF=" + oldCabVO.asBigDecimalOrZero("NUNOTA");
				System.out.println("Desconfirmando pela var");
			} else {
				if (varPer.isEmpty()) {
					System.out.println("Desconfirmando e retornando");
					return;
				}
				DynamicVO varVO = (DynamicVO) (varPer.iterator().next()).getValueObject();
				query = "NUNOTA=" + varVO.asBigDecimal("NUNOTAORIG");
			}

			FinderWrapper buscaNotaCVO = new FinderWrapper("CabecalhoNota", query);
			Collection<PersistentLocalEntity> notaPer2 = dwfFacade.findByDynamicFinder(buscaNotaCVO);
			if (!notaPer2.isEmpty()) {
				// Only headers with TIPMOV "P" have their confirmation undone through NotaHelper.
				// Any other header found is left as it is.
				for (PersistentLocalEntity cabPLE : notaPer2) {
					DynamicVO cabVO = (DynamicVO) cabPLE.getValueObject();
					if ("P".equals(cabVO.asString("TIPMOV"))) {
						NotaHelper.desconfirmarNota(cabVO.asBigDecimal("NUNOTA"));
					}
				}
			} else {
				return;
			}
		}
	}

	private void atrasaAtualestoque(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		if (preES.getDao().getEntityName() != null && (preES.getDao().getEntityName().equals("ItemNota"))) {
			DynamicVO itemVO = preES.getNewVO();

			DynamicVO notaVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					itemVO.asBigDecimal("NUNOTA"));
			// When the header has TIPMOV "P" and its operation type has AD_ATRASAESTOQUEPEDIDO
			// "S", the new item gets ATUALESTOQUE zero. In every other case the given value is
			// kept.
			if ("P".equals(notaVO.asString("TIPMOV"))
					&& "S".equals(notaVO.asString("TipoOperacao.AD_ATRASAESTOQUEPEDIDO"))) {
				itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
			}

		}

	}

	private void aplicaAgrupamentoMinimo(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Applies to ItemNota only. It rounds the stored item's quantity to AGRUPMIN, then
		// recomputes VLRTOT, VLRDESC and taxes from the rounded quantity.
		if (preES.getDao().getEntityName() != null && (preES.getDao().getEntityName().equals("ItemNota"))) {
			DynamicVO newItemVO = preES.getNewVO();

			ImpostosHelpper helpper = new ImpostosHelpper();
			PersistentLocalEntity itemAtualizarPLE = dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { newItemVO.asBigDecimal("NUNOTA"), newItemVO.asBigDecimal("SEQUENCIA") });

			// The quantity is taken from the new value object. For example, QTDNEG 7 with AGRUPMIN
			// 5 is stored as 10, giving VLRTOT = 10 × VLRUNIT.
			BigDecimal qtdNeg = procAgrMinimo(newItemVO.asBigDecimalOrZero("QTDNEG"),
					newItemVO.asBigDecimalOrZero("CODPROD"));
			ItemNotaVO itemAtualizarVO = (ItemNotaVO) ((DynamicVO) itemAtualizarPLE.getValueObject())
					.wrapInterface(ItemNotaVO.class);
			itemAtualizarVO.setProperty("QTDNEG", qtdNeg);

			// Price and percent are the stored item's, which sincronizaPrecoDesconto may just have
			// copied from the origin item.
			itemAtualizarVO.setProperty("VLRTOT", qtdNeg.multiply(itemAtualizarVO.asBigDecimal("VLRUNIT")));
			itemAtualizarVO.setProperty("VLRDESC", itemAtualizarVO.asBigDecimalOrZero("PERCDESC")
					.multiply(qtdNeg.multiply(itemAtualizarVO.asBigDecimalOrZero("VLRUNIT"))).multiply(BigDecimalUtil.valueOf("0.01")));

			// Taxes are recalculated from the updated totals before the item is written back.
			helpper.calcularImpostosItem(itemAtualizarVO, itemAtualizarVO.asBigDecimal("CODPROD"));

			itemAtualizarPLE.setValueObject(itemAtualizarVO);

		}
	}

	private void sincronizaPrecoDesconto(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		if (preES.getDao().getEntityName() != null && (preES.getDao().getEntityName().equals("ItemNota"))) {
			DynamicVO newItemVO = preES.getNewVO();

			ImpostosHelpper helpper = new ImpostosHelpper();

			PersistentLocalEntity itemAtualizarPLE = dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { newItemVO.asBigDecimal("NUNOTA"), newItemVO.asBigDecimal("SEQUENCIA") });

			BigDecimal qtdNeg = procAgrMinimo(newItemVO.asBigDecimalOrZero("QTDNEG"),
					newItemVO.asBigDecimalOrZero("CODPROD"));

			// Item que subiu
			if (newItemVO.asString("AD_INSERCAOAUT") == null || "S".equals(newItemVO.asString("AD_INSERCAOAUT"))) {
				FinderWrapper notaOrigemFinder = new FinderWrapper("CabecalhoNota",
						" AD_NUNOTACONF=" + newItemVO.asBigDecimalOrZero("NUNOTA"));
				Collection<PersistentLocalEntity> cabsOrigemPLE = dwfFacade.findByDynamicFinder(notaOrigemFinder);

				if (!cabsOrigemPLE.isEmpty()) {
					ItemNotaVO itemAtualizarVO = (ItemNotaVO) ((DynamicVO) itemAtualizarPLE.getValueObject())
							.wrapInterface(ItemNotaVO.class);

					for (PersistentLocalEntity cabOrigemPLE : cabsOrigemPLE) {
						DynamicVO cabOrigemVO = (DynamicVO) cabOrigemPLE.getValueObject();

						// The origin item must match on product, AD_ENTREGA and CODLOCALORIG, with
						// the values bound as parameters. Only the first match found is used.
						FinderWrapper buscaItemPorProduto = new FinderWrapper("ItemNota",
								" NUNOTA= ? AND CODPROD= ? AND AD_ENTREGA= ? AND CODLOCALORIG= ? ", new Object[] {
										cabOrigemVO.asBigDecimal("NUNOTA"), newItemVO.asBigDecimal("CODPROD"),
										newItemVO.asString("AD_ENTREGA"), newItemVO.asBigDecimal("CODLOCALORIG") });

						Collection<PersistentLocalEntity> oldItensCPLE = dwfFacade.findByDynamicFinder(buscaItemPorProduto);

						if (!oldItensCPLE.isEmpty()) {
							DynamicVO itemOldVO = (DynamicVO) (oldItensCPLE.iterator().next()).getValueObject();

							itemAtualizarVO.setAceptTransientProperties(true);
							itemAtualizarVO.setProperty("INFORMARPRECO", Boolean.TRUE);
							itemAtualizarVO.setProperty("QTDNEG", qtdNeg);
							itemAtualizarVO.setProperty("PERCDESC", itemOldVO.asBigDecimalOrZero("PERCDESC"));
							// The discount uses the origin item's percent and unit price with the
							// rounded quantity. For example, 5 × (10 × 20.00) × 0.01 = 10.00.
							itemAtualizarVO.setProperty("VLRDESC",
									itemOldVO.asBigDecimalOrZero("PERCDESC")
											.multiply(qtdNeg.multiply(itemOldVO.asBigDecimalOrZero("VLRUNIT")))
											.multiply(BigDecimalUtil.valueOf("0.01")));
							itemAtualizarVO.setProperty("VLRUNIT", itemOldVO.asBigDecimal("VLRUNIT"));
							itemAtualizarVO.setProperty("AD_APLICOUDESC", "S");
							helpper.calcularImpostosItem(itemAtualizarVO, itemAtualizarVO.asBigDecimal("CODPROD"));
							// Each origin header with a match writes the item again, so with
							// several origins the last match in iteration order wins.
							itemAtualizarPLE.setValueObject(itemAtualizarVO);
						} else {
							System.out.println("não encontrou");
						}
					}
				} else {
					return;
				}
			}
		}
	}

	private BigDecimal procAgrMinimo(BigDecimal qtdNeg, BigDecimal codProd) throws Exception {
		DynamicVO produtoVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
		BigDecimal qtdMin = produtoVO.asBigDecimalOrZero("AGRUPMIN");

		// With AGRUPMIN above zero, a quantity that is not a multiple of it is raised to the next
		// multiple. For example, 7 with 5 gives remainder 2, so 7 − 2 + 5 = 10, while 10 gives
		// remainder 0 and stays 10. An AGRUPMIN of zero or none leaves the quantity unchanged.
		if (qtdMin.compareTo(BigDecimal.ZERO) == 1) {
			BigDecimal qtdRestante = qtdNeg.remainder(qtdMin);
			if (qtdRestante.compareTo(BigDecimal.ZERO) > 0) {
				qtdNeg = qtdNeg.subtract(qtdRestante).add(qtdMin);
			} else {
				qtdNeg = qtdNeg.subtract(qtdRestante);
			}
		}

		return qtdNeg;
	}

	public void afterDelete(ContextoRegra contexto) throws Exception {
		// Deleting a header undoes what was generated from it. For any other entity,
		// desconfirmarNota does nothing.
		desconfirmarNota(contexto);

	}

	/**
	 * Gerar conferencia automatica
	 * 
	 * @param preES
	 * @throws Exception
	 */
	private void geraConferencia(PrePersistEntityState preES) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO newCabVO = preES.getNewVO();

		/* verifica se o pedido já foi conferido */
		FinderWrapper buscaVO = new FinderWrapper("ItemNota",
				" NUNOTA=" + newCabVO.asBigDecimalOrZero("NUNOTA") + " " + " AND AD_ENTREGA <> 'C'  ");
		Collection<PersistentLocalEntity> vosPer = dwfFacade.findByDynamicFinder(buscaVO);

		FinderWrapper buscaVO2 = new FinderWrapper("ItemNota",
				" NUNOTA=" + newCabVO.asBigDecimalOrZero("NUNOTA") + " " + " AND AD_ENTREGA = 'C'  ");
		Collection<PersistentLocalEntity> vosPer2 = dwfFacade.findByDynamicFinder(buscaVO2);

		// The order is duplicated for conference only when the first query finds no item with
		// AD_ENTREGA other than 'C' and the second finds at least one with 'C'.
		if (vosPer.isEmpty() && (!vosPer2.isEmpty())) {
			ConferenciaUtils.duplicar(newCabVO);
		}

	}

	/**
	 * 
	 * @param preES
	 * @throws Exception
	 * 
	 *                      Processemento das automassoes
	 * 
	 */
	private void processingAutomations(PrePersistEntityState preES) throws Exception {
		DynamicVO newVO = preES.getNewVO();

		String entityName = preES.getDao().getEntityName();
		// Key values come from the new value object and key columns from the entity metadata. Both
		// feed AutomationsHelper with the "AT" code before analizeBuild runs last.
		Object[] pks = preES.getDao().getPrimaryKeyFromValueObject(newVO).getValues();
		Collection<EntityKeyMember> members = preES.getDao().getEntity().getEntityKey().getMembers();

		String queryPk = MovAutomaticosUtils.buildQueryPk(members);
		String fieldKey = MovAutomaticosUtils.primaryFieldName(members);
		Object fieldValue = newVO.getProperty(fieldKey);

		AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, pks, "AT");

		automations.setFieldKey(fieldKey);
		automations.setValueKey(fieldValue);

		automations.analizeBuild();

	}

}
