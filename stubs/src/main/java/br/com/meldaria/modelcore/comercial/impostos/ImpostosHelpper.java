package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;

import standin.Banco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Stand-in of the ERP host's tax engine (not the host itself): one tax, ICMS at the item's
 * ALIQICMS over its net value; the note's totals are the sums of its items.
 */
public class ImpostosHelpper {

	/** Sets BASEICMS and VLRICMS on the item; the caller saves it. */
	public void calcularImpostosItem(DynamicVO itemVO, BigDecimal codProd) {
		BigDecimal base = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		itemVO.setProperty("BASEICMS", base);
		itemVO.setProperty("VLRICMS", base.multiply(itemVO.asBigDecimalOrZero("ALIQICMS")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
	}

	/** Note totals from its items (SEQUENCIA > 0). */
	public void calcularImpostos(BigDecimal nuNota) throws Exception {
		Banco.executar("UPDATE TGFCAB SET VLRNOTA = (SELECT ISNULL(SUM(ISNULL(VLRTOT,0) - ISNULL(VLRDESC,0)),0) FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA > 0),"
				+ " BASEICMS = (SELECT ISNULL(SUM(ISNULL(BASEICMS,0)),0) FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA > 0),"
				+ " VLRICMS = (SELECT ISNULL(SUM(ISNULL(VLRICMS,0)),0) FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA > 0) WHERE NUNOTA = ?",
				Arrays.asList((Object) nuNota, nuNota, nuNota, nuNota));
	}
}
