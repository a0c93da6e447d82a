package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;

import standin.Banco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in of the ERP host's cost calculation (not the host itself): each item of an entry note
 * writes a TGFCUS row whose costs are the item's net unit value.
 */
public class PrecoCustoHelper {

	public void calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (Map<String, Object> i : Banco.consultar("SELECT I.CODEMP, I.CODPROD, I.CODLOCALORIG, I.CONTROLE, I.QTDNEG, I.VLRTOT, I.VLRDESC FROM TGFITE I WHERE I.NUNOTA = ?", Arrays.asList((Object) nuNota))) {
			BigDecimal qtd = (BigDecimal) i.get("QTDNEG");
			if (qtd == null || qtd.signum() == 0) {
				continue;
			}
			BigDecimal liquido = nz(i.get("VLRTOT")).subtract(nz(i.get("VLRDESC")));
			BigDecimal custo = liquido.divide(qtd, 6, RoundingMode.HALF_UP);
			Banco.executar("INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSREP, ENTRADACOMICMS, CUSMED, CUSMEDICM, CUSGER, CUSSEMICM, ENTRADASEMICMS, CUSVARIAVEL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					Arrays.asList(i.get("CODEMP"), i.get("CODPROD"), nz(i.get("CODLOCALORIG")), i.get("CONTROLE") == null ? " " : i.get("CONTROLE"), agora, custo, custo, custo, custo, custo, custo, custo, custo));
		}
	}

	private static BigDecimal nz(Object v) {
		return v == null ? BigDecimal.ZERO : (BigDecimal) v;
	}
}
