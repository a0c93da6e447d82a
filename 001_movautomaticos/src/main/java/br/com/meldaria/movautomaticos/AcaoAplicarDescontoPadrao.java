/*
 * Applies a percentage discount to each item of one selected note that the discount query reports
 * as having none, then recalculates taxes and rebuilds the note's financial entries. doAction
 * opens a Jape session and a JDBC session, reads NUNOTA from the selected row and PERCDESC from
 * the parameters, and calls aplicaDesconto before refazFinanceiro. Each item is checked through
 * temDesconto, which loads the note header and runs a SQL query loaded from a resource file. The
 * sessions are closed in finally blocks.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class AcaoAplicarDescontoPadrao implements AcaoRotinaJava {
	public void doAction(ContextoAcao c) throws Exception {

		Registro[] registros = c.getLinhas();
		// Only exactly one selected row proceeds; a null array, no rows or several rows all show
		// the error instead.
		if (registros != null && registros.length == 1) {

			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;
			// ret is never reassigned, so the return message set in finally is always the empty
			// string.
			String ret = "";
			try {

				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory
						.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				final BigDecimal nunota = (BigDecimal) c.getLinhas()[0]
						.getCampo("NUNOTA");

				// The parameter arrives as a Double and is taken as its decimal text, so 0.1 stays
				// 0.1.
				final BigDecimal percDesc = BigDecimal.valueOf(
						(Double) c.getParam("PERCDESC"));
				aplicaDesconto(nunota, percDesc);
				refazFinanceiro(nunota);
			} finally {
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
				// The session close and the return message run even when the discount or the
				// financial rebuild throws.
				JapeSession.close(hnd);
				c.setMensagemRetorno(ret);
			}
		} else {
			c.mostraErro("Selecione apenas uma linha.");
		}

	}

	public void refazFinanceiro(BigDecimal nunota) throws Exception {
		CentralFinanceiro financeiro = new CentralFinanceiro();
		financeiro.inicializaNota(nunota);
		JapeSessionContext.putProperty(
				"br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

		financeiro.refazerFinanceiro();
	}

	private void aplicaDesconto(BigDecimal nunota, BigDecimal percDesconto)
			throws Exception {
		ImpostosHelpper helpper = new ImpostosHelpper();

		// Only items with SEQUENCIA greater than zero are loaded, so rows with zero or negative
		// sequence get no discount.
		Collection<?> iteproduto = EntityFacadeFactory
				.getDWFFacade()
				.findByDynamicFinder(
						new FinderWrapper(
								"ItemNota",
								"this.NUNOTA = ? and this.SEQUENCIA>0 ",
								new Object[] { nunota }));

		Iterator<?> itepro = iteproduto.iterator();
		while (itepro.hasNext()) {
			PersistentLocalEntity iteproEntity = (PersistentLocalEntity) itepro
					.next();

			ItemNotaVO iteproVO = (ItemNotaVO) ((DynamicVO) iteproEntity
					.getValueObject()).wrapInterface(ItemNotaVO.class);

			// Items that already have a discount are left untouched
			if (temDesconto(iteproVO)) continue;
			// VLRDESC is the percentage applied to the gross line value, with no rounding here: 10
			// percent on 5 units at 20.00 gives 10 × (20.00 × 5) × 0.01 = 10.00.
			iteproVO.setProperty(
					"VLRDESC",
					percDesconto.multiply(
							iteproVO.asBigDecimal("VLRUNIT").multiply(
									iteproVO.asBigDecimal("QTDNEG"))).multiply(
							BigDecimalUtil.valueOf("0.01")));

			iteproVO.setProperty("PERCDESC", percDesconto);

			// Item taxes are recomputed from the new discount before setValueObject writes the
			// item back.
			helpper.calcularImpostosItem(iteproVO,
					iteproVO.asBigDecimal("CODPROD"));
			iteproEntity.setValueObject(iteproVO);

		}

		// Note-level taxes are recalculated once, after every item has been processed.
		helpper.calcularImpostos(nunota);
	}

	private Boolean temDesconto(DynamicVO itemVO) throws Exception {
		// The header is loaded again for each item, because the query needs CODTIPVENDA and
		// CODEMPNEGOC from it alongside the item fields.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						itemVO.asBigDecimal("NUNOTA"));

		return temDesconto(cabVO.asBigDecimal("CODTIPVENDA"),
				cabVO.asBigDecimal("CODEMPNEGOC"), itemVO.asBigDecimal("QTDNEG"),
				itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"));
	}

	private static Boolean temDesconto(BigDecimal codTipVenda,
			BigDecimal codEmpNegoc, BigDecimal qtdNeg, BigDecimal codProd,
			String controle) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.loadSql(AcaoAplicarDescontoPadrao.class, "queTemDesconto.sql");
			sql.setNamedParameter("CODTIPVENDA", codTipVenda);
			sql.setNamedParameter("CODEMPNEGOC", codEmpNegoc);
			sql.setNamedParameter("QTDNEG", qtdNeg);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CONTROLE", controle);

			rset = sql.executeQuery();

			// Only whether the query returns a row matters; any row, whatever its columns, counts
			// as an existing discount.
			if (rset.next())
				return Boolean.TRUE;
			return Boolean.FALSE;
		} finally {
			// The result, the statement and the session close in finally, including when the query
			// fails.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
}
