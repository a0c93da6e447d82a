/*
 * Works out the next key for a table named at run time, and fetches or builds note headers.
 * obtemProxReg reads the tabela and campoChave fields, so setTabela and setCampoChave must be
 * called before it; it stores its answer in proxReg, which getProxReg then returns. The static
 * helpers do not use the instance state: three load a record by primary key, and novoCabecalho
 * makes an unsaved copy of a model header.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class UnidadeEsUtils {
	private JdbcWrapper jdbcWrapper;
	private EntityFacade dwfFacade;
	private String tabela;
	private String campoChave;
	private BigDecimal proxReg;

	public UnidadeEsUtils(JdbcWrapper jdbcWrapper, EntityFacade dwfFacade) {

		this.jdbcWrapper = jdbcWrapper;
		this.dwfFacade = dwfFacade;

	}

	public void setTabela(String tabela) {
		this.tabela = tabela;
	}

	public void setCampoChave(String campoChave) {
		this.campoChave = campoChave;
	}

	public BigDecimal getProxReg() {
		return this.proxReg;
	}

	public BigDecimal obtemProxReg() throws Exception {

		// Replaces the facade and wrapper passed to the constructor with the DWF facade and that
		// facade's own JDBC wrapper, so this query never uses the constructor's arguments.
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		jdbcWrapper = null;

		jdbcWrapper = dwfFacade.getJdbcWrapper();

		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.resetSqlBuf();

		// NVL turns the MAX of an empty table into 0, so the first key is 1. With keys 3 and 7 the
		// result is 8. The table and column names are joined straight into the SQL text.
		nativeSql.appendSql("SELECT NVL(MAX(T." + campoChave + "),0)+1 AS  PROXREG FROM " + tabela + " T ");

		ResultSet rsLote = null;
		try {
			rsLote = nativeSql.executeQuery();

			// An aggregate query with no GROUP BY returns exactly one row, so the result of next()
			// is not checked.
			rsLote.next();
			// A null column becomes zero.
			proxReg = BigDecimalUtil.getValueOrZero(rsLote.getBigDecimal("PROXREG"));
			return proxReg;
		} finally {
			// Runs in finally, so the result set and the statement are released even when the read
			// fails.
			JdbcUtils.closeResultSet(rsLote);
			NativeSql.releaseResources(nativeSql);
		}
	}

	public static DynamicVO getCabecalho(BigDecimal nunota, EntityFacade dwfFacade) throws Exception {

		return dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

	}

	public static DynamicVO getContrato(BigDecimal numContrato, EntityFacade dwfFacade) throws Exception {

		return dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", numContrato);

	}

	public static DynamicVO getDescrProd(BigDecimal codprod) throws Exception {

		return JapeFactory.dao("Produto").findByPK(codprod);

	}

	public static DynamicVO novoCabecalho(DynamicVO modeloNotaVO, BigDecimal codemp) throws Exception {
		// The model's operation type supplies TIPMOV and the DHALTER value copied below.
		DynamicVO topAtual = ComercialUtils.getTipoOperacao(modeloNotaVO.asBigDecimal("CODTIPOPER"));
		DynamicVO novaCabVO = modeloNotaVO.buildClone();
		Timestamp dataAtual = new Timestamp(System.currentTimeMillis());
		if (codemp != null) {
			novaCabVO.setProperty("CODEMP", codemp);
		}
		// Zeroing NUMNOTA and clearing NUNOTA stops the clone from carrying the model's number and
		// key.
		novaCabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		novaCabVO.setProperty("NUNOTA", null);
		// All three dates get the same instant, and HRMOV is cleared.
		novaCabVO.setProperty("DTNEG", dataAtual);
		novaCabVO.setProperty("DTENTSAI", dataAtual);
		novaCabVO.setProperty("DTMOV", dataAtual);
		novaCabVO.setProperty("HRMOV", null);
		novaCabVO.setProperty("TIPMOV", topAtual.asString("TIPMOV"));
		novaCabVO.setProperty("DHTIPOPER", topAtual.asTimestamp("DHALTER"));

		return novaCabVO;
	}
}
