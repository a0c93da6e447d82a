package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import standin.Banco;
import standin.Dicionario;
import standin.ObjetoValor;
import standin.Persistencia;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in of the ERP host's commercial utilities (not the host itself): only what the plug-in calls. */
public class ComercialUtils {

	/** The operation type (TGFTOP) with that code, or null. */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) {
		List<ObjetoValor> l = Persistencia.buscar(Dicionario.entidade("TipoOperacao"), "CODTIPOPER = ?", Arrays.asList((Object) codTipOper), null, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** An NF-e is a note whose operation type issues one (TipoOperacao.NFE set and not N). */
	public static boolean ehNFE(DynamicVO cabVO) {
		String nfe = cabVO.asString("TipoOperacao.NFE");
		return nfe != null && !nfe.trim().isEmpty() && !"N".equals(nfe);
	}

	/**
	 * The latest cost (TGFCUS) of the product for company, location and control, in the column
	 * usarPrecoCusto names; null when there is none.
	 */
	public static BigDecimal obtemPrecoCusto(String usarPrecoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		List<Map<String, Object>> l = Banco.consultar("SELECT TOP 1 * FROM TGFCUS WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND ISNULL(CONTROLE, ' ') = ISNULL(?, ' ') ORDER BY DTATUAL DESC",
				Arrays.asList((Object) codEmp, codProd, codLocal, controle == null || controle.trim().isEmpty() ? " " : controle));
		String coluna = colunaCusto(usarPrecoCusto);
		return l.isEmpty() || coluna == null ? null : (BigDecimal) l.get(0).get(coluna);
	}

	private static String colunaCusto(String codigo) {
		String[] cods = { "R", "E", "G", "M", "L", "Z", "S", "V" };
		String[] cols = { "CUSREP", "ENTRADACOMICMS", "CUSMED", "CUSMEDICM", "CUSGER", "CUSSEMICM", "ENTRADASEMICMS", "CUSVARIAVEL" };
		int i = Arrays.asList(cods).indexOf(codigo);
		return i < 0 ? null : cols[i];
	}
}
