package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Stand-in of the ERP host's financial centre (not the host itself): a note's financial is one
 * TGFFIN row of its total, due on its negotiation date.
 */
public class CentralFinanceiro {

	private DynamicVO nota;

	public void inicializaNota(BigDecimal nuNota) throws Exception {
		nota = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	}

	/** Removes the note's financial rows and writes them again from the note as it stands. */
	public void refazerFinanceiro() throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = nota.asBigDecimal("NUNOTA");
		nota = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		dwf.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
		DynamicVO fin = (DynamicVO) dwf.getDefaultValueObjectInstance("Financeiro");
		fin.setProperty("NUNOTA", nuNota);
		fin.setProperty("CODEMP", nota.asBigDecimal("CODEMP"));
		fin.setProperty("CODPARC", nota.asBigDecimal("CODPARC"));
		fin.setProperty("VLRDESDOB", nota.asBigDecimalOrZero("VLRNOTA"));
		fin.setProperty("DTNEG", nota.asTimestamp("DTNEG"));
		fin.setProperty("DTVENC", nota.asTimestamp("DTNEG"));
		fin.setProperty("PROVISAO", "N");
		dwf.createEntity("Financeiro", fin);
	}
}
