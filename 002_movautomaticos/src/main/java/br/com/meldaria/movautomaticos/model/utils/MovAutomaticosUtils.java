/*
 * Static helpers for a business-entity layer: primary-key lookups of company, note header and
 * product records, cost recalculation for an incoming note, a batch invoicing routine, builders
 * for primary-key query text and key objects, and launchers for Java and stored-procedure actions.
 * The invoicing routine is the main flow. For each pending note it runs the invoicing and
 * confirmation services inside one transaction, then records the generated note in MovAutGerados,
 * copies header fields from the source note, and copies location and batch onto each generated
 * item from its origin item. The other helpers share no state.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.actionbutton.JavaAction;
import br.com.meldaria.modelcore.actionbutton.StoredProcedureAction;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class MovAutomaticosUtils {

	/**
	 * Uses the default facade from EntityFacadeFactory and delegates to the two-argument overload.
	 */
	public static DynamicVO getEmpresaVO(final BigDecimal codEmp) throws Exception {
		return getEmpresaVO(codEmp, EntityFacadeFactory.getDWFFacade());
	}
	
	public static DynamicVO getCabecalhoNotaVO(BigDecimal nunota) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
	}

	public static DynamicVO getEmpresaVO(final BigDecimal codEmp, final EntityFacade dwfFacade) throws Exception {
		return dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
	}

	/**
	 * Runs the entry-cost calculation on the caller's JDBC connection, so it takes part in
	 * whatever transaction that connection holds.
	 */
	public static void reprocessaCusto(BigDecimal nunota, JdbcWrapper jdbc) throws Exception {


		PrecoCustoHelper pc = new PrecoCustoHelper();

		pc.calcularCustoEntradaNota(nunota, jdbc);
	}

	/**
	 * Notes whose PENDENTE is not "S" are skipped entirely. The returned list holds only generated
	 * note numbers whose source note is also in notasAconfirmar.
	 */
	public static ArrayList<BigDecimal> faturarNotas(ArrayList<BigDecimal> notas, ArrayList<BigDecimal> notasAconfirmar,
			EntityFacadeW dwf) throws Exception {

		ArrayList<BigDecimal> notasFaturadas = new ArrayList<BigDecimal>();

		for (BigDecimal nunota : notas) {
			WrapperVO notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", nunota);
			if ("S".equals(notaVO.asString("PENDENTE"))) {
				// The anonymous TXBlock can only capture effectively final locals, so this holder
				// carries the generated note number out of the transaction. If the service returns
				// several notes, only the last one survives.
				final FinalWrapper<BigDecimal> nota = new FinalWrapper<>();

				JapeSession.SessionHandle hnd = null;
				try {
					// A session is opened per note and closed in finally even on failure. An
					// exception still propagates and stops the remaining notes.
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							PlatformService fatura = PlatformServiceFactory.getInstance()
									.lookupService("@core:faturamento.service");
							Timestamp timestamp = new Timestamp(System.currentTimeMillis());
							ArrayList<BigDecimal> n = new ArrayList<BigDecimal>();
							n.add(nunota);
							fatura.set("NUNOTACOLLECTION", n);
							// The target operation type comes from the source note's
							// TipoOperacao.CODTIPOPERDESTINO.
							fatura.set("CODTIPOPER", notaVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO"));
							fatura.set("DTENTRADASAIDA", timestamp);
							fatura.set("HRENTRADASAIDA", timestamp);
							fatura.set("DTFATURAMENTO", timestamp);
							fatura.set("SERIE", "1");
							fatura.set("CODUSUAUTHINFO", "0");
							// Each note number returned by invoicing is confirmed right away
							// inside the same transaction.
							Collection<Object> retornoNotas = (Collection) fatura.execute();
							for (Object retornoNota : retornoNotas) {
								PlatformService confirma = PlatformServiceFactory.getInstance()
										.lookupService("@core:confirmacao.nota.service");
								confirma.set("NUNOTA", (BigDecimal) retornoNota);
								confirma.set("CODUSUAUTHINFO", BigDecimal.ZERO);
								confirma.execute();
								nota.setWrapperReference((BigDecimal) retornoNota);
							}
						}
					});
				} finally {
					JapeSession.close(hnd);
				}

				FinderWrapper find = new FinderWrapper("MovAutGerados", "NUNOTA=" + nunota);

				// The writes below run after the transaction block, each in its own
				// auto-transaction. If no MovAutGerados row matches, iterator().next() throws
				// NoSuchElementException.
				Collection<WrapperVO> gravaFatCW = dwf.findByDynamicFinder(find);
				WrapperVO gravaFatW = gravaFatCW.iterator().next();
				gravaFatW.setProperty("NUNOTAFAT", nota.getWrapperReference());

				gravaFatW.persistAutoTran();

				WrapperVO devVO = dwf.findEntityByPrimaryKey("CabecalhoNota", nota.getWrapperReference());

				devVO.setProperty("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
				devVO.setProperty("CHAVENFE", notaVO.asString("CHAVENFE"));
				// The generated note's partner is taken from the source company's partner, and its
				// company from the source note's partner.
				devVO.setProperty("CODPARC", notaVO.asBigDecimal("Empresa.CODPARC"));
				devVO.setProperty("CODEMP", notaVO.asBigDecimal("CODPARC"));
				// CODEMPNEGOC is copied only when the source is a sale ("V") and the generated
				// note is a purchase ("C").
				if (("V".equals(notaVO.asString("TIPMOV"))) && ("C".equals(devVO.asString("TIPMOV")))) {
					devVO.setProperty("CODEMPNEGOC", notaVO.asBigDecimal("CODEMPNEGOC"));
				}

				devVO.persistAutoTran();

				FinderWrapper findItemNovo = new FinderWrapper("ItemNota",
						"NUNOTA=" + nota.getWrapperReference());
				Collection<WrapperVO> itensFaturados = dwf.findByDynamicFinder(findItemNovo);

				for (WrapperVO itemF : itensFaturados) {
					// Finds the origin item of the invoiced item to copy its location and batch
					FinderWrapper findVar = new FinderWrapper("CompraVendavariosPedido",
							"NUNOTA=" + itemF.asBigDecimal("NUNOTA") + " AND SEQUENCIA="
									+ itemF.asBigDecimal("SEQUENCIA") + " AND NUNOTAORIG<>NUNOTA ");

					Collection<WrapperVO> varCW = dwf.findByDynamicFinder(findVar);
					WrapperVO varW = varCW.iterator().next();

					WrapperVO itemVelho = dwf.findEntityByPrimaryKey("ItemNota",
							new Object[] { varW.asBigDecimal("NUNOTAORIG"), varW.asBigDecimal("SEQUENCIAORIG") });

					itemF.setProperty("CODLOCALORIG", itemVelho.getProperty("CODLOCALORIG"));
					itemF.setProperty("CONTROLE", itemVelho.getProperty("CONTROLE"));

					itemF.persistAutoTran();
				}

				// ArrayList.contains uses BigDecimal.equals, which compares scale, so a note
				// number 5 does not match 5.0.
				if (notasAconfirmar.contains(nunota)) {
					notasFaturadas.add(nota.getWrapperReference());
				}
			}

		}

		return notasFaturadas;
	}

	/**
	 * Joins the key fields in iteration order and also prints each field name to standard output.
	 * For example, members CODEMP and NUNOTA give "this.CODEMP= ? AND this.NUNOTA= ? ". An empty
	 * collection returns an empty string.
	 */
	public static String buildQueryPk(Collection<EntityKeyMember> membros) {
		String queryPk = "";
		for (EntityKeyMember membro : membros) {
			System.out.println(membro.getFieldName());
			if ("".equals(queryPk)) {
				queryPk = "this." + membro.getFieldName() + "= ? ";
			} else {
				queryPk += "AND this." + membro.getFieldName() + "= ? ";
			}
		}
		return queryPk;
	}

	/**
	 * Keeps overwriting the result, so it returns the last member's field name. For a composite
	 * key, only that last field is returned.
	 */
	public static String primaryFieldName(Collection<EntityKeyMember> membros) {
		String fieldName = "";
		for (EntityKeyMember membro : membros) {
			fieldName = membro.getFieldName();
		}

		return fieldName;
	}

	/**
	 * Builds a single-value key; the DAO converts the text keyValue to the type of field first.
	 */
	public static EntityPrimaryKey buildEntityPrimaryKey(String field, String keyValue, EntityDAO rootDAO)
			throws Exception {
		Collection<Object> values = new ArrayList<>();
		values.add(rootDAO.getFieldTypedValue(keyValue, field));
		return new EntityPrimaryKey(values.toArray());
	}

	public static void execJavaAction(String className, BigDecimal moduleID, String masterEntity,
			EntityFacade entityFacade) throws Exception {
		// Constructing the JavaAction is the whole call; no reference to it is kept.
		new JavaAction(className, moduleID, masterEntity, entityFacade);

	}

	/**
	 * Builds a source element holding a params list and a single row. The params list has one
	 * string param LINHA carrying linha. The row holds an element named fieldKey with a fieldName
	 * attribute and valueKey's text. parseSource then runs the procedure against that single row.
	 */
	public static void execProcLine(String stp, String linha, int nroLinha, String entityName, BigDecimal usuarioLogado,
			EntityFacade dwf, JdbcWrapper jdbc, String fieldKey, Object valueKey) throws Exception {
		StoredProcedureAction action = new StoredProcedureAction(stp, jdbc);
		action.setRootEntity(entityName);
		action.setUserID(usuarioLogado);
		Element source = new Element("source");
		Element params = new Element("params");
		Element rows = new Element("rows");
		Element row = new Element("row");
		source.addContent(params);
		source.addContent(rows);
		rows.addContent(row);
		Element paramF = new Element(fieldKey);
		XMLUtils.addAttributeElement(paramF, "fieldName", fieldKey);
		paramF.addContent(valueKey.toString());
		row.addContent(paramF);
		Element param = new Element("param");
		XMLUtils.addAttributeElement(param, "type", "S");
		XMLUtils.addAttributeElement(param, "paramName", "LINHA");
		param.addContent(linha);
		params.addContent(param);
		action.parseSource(source, dwf);
	}

	/**
	 * Performs the same CabecalhoNota lookup as getCabecalhoNotaVO.
	 */
	public static DynamicVO getCabVO(BigDecimal nunota) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
	}

	public static DynamicVO getProdVO(BigDecimal codprod) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codprod);
	}
}
