/*
 * Runs a button action on one confirmed note header. It checks receipt, WMS and conference state,
 * runs the automatic-movement rules in "MA" mode through AutomationsHelper, and prints the note
 * natively for operation type 1100. doAction drives the path: it opens a Jape session and a JDBC
 * session, then calls validaEnvioWms, which asks validaRecebimento for a receipt status computed
 * in SQL. It then calls analizeBuild, then imprimirNativoM, which opens its own session and
 * transaction for imprimirNativo. An exception at any step stops the chain before the success
 * message is set.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class AcaoProcessaRegra implements AcaoRotinaJava {
	
	public AcaoProcessaRegra() {
		super();
	}
	
	/**
	 * Exactly one selected row is required; zero or several rows show an error and return before
	 * any session is opened.
	 */
	public void doAction(ContextoAcao c) throws Exception {
		Registro[] registros = c.getLinhas();
		if (registros == null || registros.length != 1) {
			c.mostraErro("Selecione apenas uma linha.");
			return;
		}
		//
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		String ret = "";
		//
		try {
			hnd = JapeSession.open();
			//
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			//
			for (Registro r : registros) {
				// Checked against the screen row; validaEnvioWms later applies the same 'L' rule
				// to the header reloaded from the database.
				if (!r.getCampo("STATUSNOTA").equals("L")) {
					throw new Exception("Execução possível somente a partir de notas confirmadas.");
				}
				//
				String entityName = "CabecalhoNota";
				// queryPk is a filter text such as NUNOTA=1234 for note 1234, while fieldKey and
				// fieldValue hand the same key to AutomationsHelper as a name and a value.
				String queryPk = "NUNOTA=" + r.getCampo("NUNOTA"); 
				String fieldKey = "NUNOTA";
				Object fieldValue = r.getCampo("NUNOTA");
				BigDecimal nuNota = BigDecimalUtil.valueOf(r.getCampo("NUNOTA").toString());
				
				// Runs before the automations, so analizeBuild is never reached for a note that
				// fails the receipt, WMS or conference checks.
				validaEnvioWms(nuNota);
				//
				AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, "MA");
				automations.setFieldKey(fieldKey);
				automations.setValueKey(fieldValue);
				automations.analizeBuild();
				
				//Impressão nativa somente para a TOP 1100
				BigDecimal codTipOper = (BigDecimal) r.getCampo("CODTIPOPER");
				// compareTo is used instead of equals, so 1100 at any scale, such as 1100.0, still
				// matches.
				if (codTipOper.compareTo(BigDecimalUtil.valueOf("1100")) == 0) {
					// Printing runs in a separate session and transaction opened by
					// imprimirNativoM.
					imprimirNativoM(codTipOper, nuNota);
				}
				ret = "Ação executada com sucesso.";
			}
		} finally {
			// jdbcWrapper stays null if the failure happened before getJdbcWrapper, so only an
			// opened wrapper is closed. The Jape session and the return message, still empty after a
			// failure, are handled on every path.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
			c.setMensagemRetorno(ret);
		}
	}
	
	//Métodos para impressão
	
	//Impressão de relatório
	private void imprimir(BigDecimal codTipOper, BigDecimal nuNota) throws Exception {
		// Passes the note number as NUNOTA and prints report 137 through ImpressaoRelatorioHelper,
		// but only for operation type 1100; any other type prints nothing.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		//
		parameters.put("NUNOTA", nuNota);
		if (codTipOper.compareTo(BigDecimalUtil.valueOf("1100")) == 0) {
			ImpressaoRelatorioHelper.imprimirRelatorio(BigDecimalUtil.valueOf("137"), parameters);
		}
		
	}
	
	//Impressão com nativa
	private void imprimirNativo(BigDecimal codTipOper, BigDecimal nuNota) throws Exception {
		// The printer entry for the note is put on the session first; the helper then loads,
		// validates and prints the note in that order.
		ImpressaoNotaHelpper.addDocumentPrinterOnSession(nuNota, "SEM IMPRESSORA");
		//
		ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
		impressaoNotaHelpper.inicializaNota(nuNota);
		impressaoNotaHelpper.validacoesImpressaoNota();
		impressaoNotaHelpper.imprimirNota();
	}
	
	//Métodos para desiginar o tx para o método com nova sessão
	
	//Impressão de relatório
	private void imprimirM( BigDecimal codTipOper, BigDecimal nuNota) throws Exception {
		// Opens a separate Jape session and runs imprimir inside execWithTX, so the report gets
		// its own transaction; the session is closed even when printing throws.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock()
				{
					public void doWithTx() throws Exception {
						imprimir( codTipOper, nuNota);
					}

				});
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	//Impressão com nativa
	private void imprimirNativoM( BigDecimal codTipOper, BigDecimal nuNota) throws Exception {
		// Same wrapping around imprimirNativo; the anonymous TXBlock captures codTipOper and
		// nuNota, so both must stay effectively final.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new TXBlock()
				{
					public void doWithTx() throws Exception {
						imprimirNativo( codTipOper, nuNota);
					}

				});
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	private void validaEnvioWms(BigDecimal nunota) throws Exception {
		
		// Reloads the header by primary key so the checks use stored values, including joined
		// fields such as Empresa.EmpresaFinanceiro.UTILIZAWMS.
		DynamicVO cabVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
		
		String statusCaixa = validaRecebimento(cabVO.asBigDecimal("NUNOTA"));
		
		// A null status becomes 'Z', the value the SQL gives for types other than 1100 and 1099,
		// so it fails the type 1100 check below.
		if(statusCaixa==null) statusCaixa="Z";

		// For type 1100 only statuses found in "N-C" pass: 'N' at index 0 and 'C' at index 2. 'R',
		// 'A' or 'Z' give -1 and throw. The message shows AD_STATUSCAIXA, not the computed status.
		if (cabVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimalUtil.valueOf("1100")) == 0
				&& "N-C".indexOf(statusCaixa)<0) {
			throw new Exception("Ação pode ser realizada somente após o recebimento.\n Status ATUAL "+cabVO.asString("AD_STATUSCAIXA"));
		}
		
		String prefixo = " [Mov. Automáticos] ";

		if (!cabVO.asString("STATUSNOTA").equals("L")) {
			throw new Exception(prefixo + ". Não possivel em notas não confirmadas.");
		}

		// WMS rules apply when the financial company uses WMS and the operation type does not set
		// UTILIZAWMS to 'N'. The note's SITUACAOWMS must then be one of the listed values: 15
		// passes, 10 throws.
		if (cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS").equals("S")) {
			if (!cabVO.asString("TipoOperacao.UTILIZAWMS").equals("N")) {
				if (cabVO.asInt("SITUACAOWMS") != 16 && cabVO.asInt("SITUACAOWMS") != 15 && cabVO.asInt("SITUACAOWMS") != 9 && cabVO.asInt("SITUACAOWMS") != 8
						&& cabVO.asInt("SITUACAOWMS") != 98) {
					throw new Exception(prefixo + ". Rotina para WMS incompleta não sendo possível realizar a Emissão da Nota");
				}
			}
		} else {
			// Without WMS, only types with NUCCO above zero are checked, and they pass only with
			// conference status 'D' or 'F'; types with NUCCO zero or less pass.
			Boolean podeFinalizar = Boolean.FALSE;
			if (cabVO.asInt("TipoOperacao.NUCCO") > 0) {
				// Se a TOP necessita de Conferência, somente permite a ação
				// caso esteja todos os itens conferidos.
				if (ConferenciaHelper.getStatusConferencia(cabVO).equals("D") || ConferenciaHelper.getStatusConferencia(cabVO).equals("F")) {
					podeFinalizar = Boolean.TRUE;
				}
				if (!podeFinalizar) {
					throw new Exception("Operação não pode ser realizada, pois a conferência não foi finalizada. \n Status atual: "
							+ StringUtils.getNullAsEmpty(cabVO.asString("STATUSCONFERENCIA")));
				}
			}
		}

	}
	
	/**
	 * Counts two things for every note in the load order whose ORDEMCARGA is bound as CODIGO: its
	 * WMS separations not in situation 5 or 6, and notes with no separation row (the (+) outer
	 * join with SXN.NUNOTA IS NULL). Both counts cover only operation types whose UTILIZAWMS is
	 * not 'N'.
	 */
	private void validarEnvioWms(BigDecimal nuNota) throws Exception {
		
		String prefixo = " [Mov. Automáticos] ";
		
		String condicao = " SELECT SUM(OCORRENCIA) as RESULTADO FROM (" +
				 "  SELECT COUNT(*) AS OCORRENCIA FROM TGFCAB CAB,TGWSXN SXN,TGWSEP SEP,TGFTOP TOP" +
				 "  WHERE CAB.NUNOTA=SXN.NUNOTA" +
				 "  AND SXN.NUSEPARACAO = SEP.NUSEPARACAO" +
				 "  AND TOP.CODTIPOPER=CAB.CODTIPOPER AND TOP.DHALTER=CAB.DHTIPOPER" +
				 "  AND SEP.SITUACAO not in (5,6)" +
				 "  AND TOP.UTILIZAWMS <> 'N'" +
				 "  AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE ORDEMCARGA = :CODIGO)" +
				 "  UNION" +
				 "  SELECT COUNT(*) AS OCORRENCIA FROM TGFCAB CAB,TGWSXN SXN,TGFTOP TOP" +
				 "  WHERE CAB.NUNOTA=SXN.NUNOTA(+)" +
				 "  AND TOP.CODTIPOPER=CAB.CODTIPOPER AND TOP.DHALTER=CAB.DHTIPOPER" +
				 "  AND TOP.UTILIZAWMS <> 'N'" +
				 "  AND SXN.NUNOTA IS NULL" +
				 "  AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE ORDEMCARGA = :CODIGO )) ";

		
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql valWMSNS =  new NativeSql(jdbc);
		valWMSNS.resetSqlBuf();
		valWMSNS.appendSql(condicao);
		valWMSNS.setNamedParameter("CODIGO", nuNota);
		ResultSet valWMSRS = valWMSNS.executeQuery();
		valWMSRS.next();
		// compareTo returns 1 only when the sum is above zero, so a load order with a sum of 0
		// passes.
		if(valWMSRS.getBigDecimal("RESULTADO").compareTo(BigDecimal.ZERO)==1) {
			throw new Exception(prefixo + ". Rotina para WMS incompleta não sendo possível realizar a Emissão da Nota");
    	}
		
	}

	/**
	 * The CASE is tested top to bottom: 'Z' for types other than 1100/1099, 'A' if not confirmed,
	 * 'C' if no longer pending. 'R' if the database function returns 'N' for type 1100, or if a
	 * pending note has no items. Otherwise 'N' if an item with SEQUENCIA > 0 is still open, else
	 * 'C'.
	 */
	private String validaRecebimento(BigDecimal nuNota) throws Exception {
		
		// An item with QTDNEG 10, QTDENTREGUE 4 and QTDCONFERIDA 3 leaves 3 open and yields 'N';
		// with QTDCONFERIDA 6 it leaves 0 and, with no other open item, 'C'.
		String condicao = " SELECT  CASE \r\n"
				+ "\t  WHEN TGFCAB.CODTIPOPER NOT IN (1100, 1099) THEN 'Z'  \r\n"
				+ "\t  WHEN TGFCAB.STATUSNOTA <> 'L' THEN 'A' \r\n"
				+ "\t  WHEN TGFCAB.PENDENTE='N' THEN 'C' \r\n"
				+ "\t  WHEN meldaria.ESU_STP_VALIDARECEBTO(TGFCAB.NUNOTA)='N'  \r\n"
				+ "\t\t\t\t\t\t\t AND TGFCAB.CODTIPOPER = 1100 THEN 'R' \r\n"
				+ "\t  WHEN TGFCAB.PENDENTE='S' AND NOT EXISTS (SELECT 1 FROM TGFITE (NOLOCK) \r\n"
				+ "\t\t\t\t\t\t\t\t\t  WHERE NUNOTA = TGFCAB.NUNOTA) \r\n"
				+ "\t\t\t\t\t\t\t\t\t\tTHEN 'R' \r\n"
				+ "\t  ELSE CASE WHEN EXISTS (SELECT 1 FROM TGFITE (NOLOCK) \r\n"
				+ "\t\t\t\t\t\t\t\t\t  WHERE (QTDNEG - QTDENTREGUE - QTDCONFERIDA) > 0 \r\n"
				+ "\t\t\t\t\t\t\t\t\t\tAND SEQUENCIA > 0 AND NUNOTA = TGFCAB.NUNOTA) \r\n"
                + "                        THEN 'N' ELSE 'C' \r\n"
				+ "\t   END \r\n"
				+ " END AS RESULT FROM TGFCAB WHERE TGFCAB.NUNOTA=:NUNOTA  ";

		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql valWMSNS =  new NativeSql(jdbc);
		valWMSNS.resetSqlBuf();
		valWMSNS.appendSql(condicao);
		valWMSNS.setNamedParameter("NUNOTA", nuNota);
		ResultSet valWMSRS = valWMSNS.executeQuery();
		// The result set and the statement are released in finally whether reading the row
		// succeeds or throws.
		try {
			valWMSRS.next();
	
			return valWMSRS.getString("RESULT");
		} finally {
			JdbcUtils.closeResultSet(valWMSRS);
			NativeSql.releaseResources(valWMSNS);
		}
	}

	/**
	 * Builds an SQL IN list from parameters RELATORIO0 to RELATORIO10, adding each index set to
	 * "S": RELATORIO2 and RELATORIO5 give (2,5). With none selected it gives (''), so the list is
	 * never empty.
	 */
	private String seqAenviar(ContextoAcao contexto) {
		String ordens = "";
		
		for(int i =0;i<11;i++) {
	    	if("S".equals(contexto.getParam("RELATORIO"+BigDecimal.valueOf(i).toString()))) {
				if(ordens.equals("")) {
					ordens +="("+BigDecimal.valueOf(i).toString();
				}else {
					ordens +=","+BigDecimal.valueOf(i).toString();
				}
	    	}
	    }
		if(ordens!="") {
			ordens+=")";
		}else {
			ordens+="('')";
		}
		return ordens;
	}
	
	/**
	 * Splits the EMAILS parameter on ';' into a new list, so a value with one semicolon gives two
	 * entries. A missing parameter gives an empty list, while an empty string gives one empty
	 * entry.
	 */
	private ArrayList<String> getEmails(ContextoAcao contexto) {
		ArrayList<String> emailz = new ArrayList<String>();
		String emails = (String) contexto.getParam("EMAILS");
		if(emails!=null) {
			String[] emailDivided = emails.split(";");
			for(String email : emailDivided){
				emailz.add(email);
			}
			return emailz;
		}else {
			return emailz;
		}
	}


}
