/*
 * Runs as an action button over the selected rows: for each row it takes the NUNOTAORIG value and
 * passes it as an "AD_CABTRANSF" filter to AutomationsHelper in "MA" mode, which does the real
 * work in analizeBuild. A JapeSession and a JDBC session are opened around the whole loop and
 * closed in the finally block, which also sets the return message. The class also holds private
 * helpers. Two print a report or a native note, each inside its own transaction. Two check WMS,
 * confirmation and conference state before emission. Two turn the RELATORIO0..RELATORIO10 and
 * EMAILS parameters into a list.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class AcaoProcessaTransf implements AcaoRotinaJava {

    public void doAction(ContextoAcao c) throws Exception {

        // Each Registro is one selected row; with no rows the loop is skipped and the message
        // stays at its initial value.
        Registro[] registros = c.getLinhas();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        String ret = "";
        try {
            // The Jape session is opened before the JDBC session and closed after it in the
            // finally block, so the two nest.
            hnd = JapeSession.open();
            
            // ---------------------------------------
            // Acesso ao Jdbc Wrapper
            // ---------------------------------------
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            // Paired with closeSession in finally; the null check there covers a failure before
            // the wrapper was obtained.
            jdbcWrapper.openSession();

            // ---------------------------------------
            // Loop de registros
            // ---------------------------------------
            for (Registro r : registros) {
                // Reset on every row, but since setMensagemRetorno runs in finally it is also sent
                // when a row throws; the exception still propagates to the caller.
                ret = "Ação executada com sucesso.";

                // ---------------------------------------
                // Processa Operações de Transferência
                // ---------------------------------------
                String entityName = "AD_CABTRANSF";
                // Builds the filter as text, e.g. NUNOTAORIG 1500 gives "NUNOTAORIG=1500". A row
                // without NUNOTAORIG fails at the toString on the value line below, after earlier
                // rows were already processed.
                String queryPk = "NUNOTAORIG=" + r.getCampo("NUNOTAORIG");
                String fieldKey = "NUNOTAORIG";
                // The raw field object is handed to the helper as the key value, without
                // conversion.
                Object fieldValue = r.getCampo("NUNOTAORIG");
                BigDecimal value = BigDecimalUtil.valueOf(r.getCampo("NUNOTAORIG").toString());
                
                // ---------------------------------------
                // Chama as automações do MA utilizando o Helper
                // ---------------------------------------
                AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, "MA");
                automations.setFieldKey(fieldKey);
                automations.setValueKey(fieldValue);
                // Called after both setters so the helper already knows the key field and its
                // value when it builds and runs the automations.
                automations.analizeBuild();

            }
            
        } finally {
            if (jdbcWrapper != null) { jdbcWrapper.closeSession(); }
            JapeSession.close(hnd);
            // Runs even after an exception, so the screen always receives a message.
            c.setMensagemRetorno(ret);
        }
    }
    
    // ---------------------------------------
    // Imprime Relatórios
    // ---------------------------------------
    private void imprimir(final BigDecimal codTipOper, final BigDecimal nuNota) throws Exception {
        // Only operation type 1100 prints anything, using report 137 with NUNOTA as its single
        // parameter; compareTo ignores scale, so 1100.00 also matches, and any other code returns
        // without printing.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("NUNOTA", nuNota);

        if (codTipOper.compareTo(BigDecimalUtil.valueOf("1100")) == 0) {
            ImpressaoRelatorioHelper.imprimirRelatorio(BigDecimalUtil.valueOf("137"), parameters);
        }
    }
    
    // ---------------------------------------
    // Imprime em impressora nativa
    // ---------------------------------------
    private void imprimirNativo(BigDecimal codTipOper, BigDecimal nuNota) throws Exception {
        // Inclui a impressora à sessão
        ImpressaoNotaHelpper.addDocumentPrinterOnSession(nuNota, "SEM IMPRESSORA");

        // Cria o helper de impressão
        ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();

        // Inicializa o documento
        impressaoNotaHelpper.inicializaNota(nuNota);

        // Validações
        impressaoNotaHelpper.validacoesImpressaoNota();

        // Imprime
        impressaoNotaHelpper.imprimirNota();
    }
    
    // ---------------------------------------
    // Imprime relatórios - Transactional
    // ---------------------------------------
    private void imprimirM(final BigDecimal codTipOper, final BigDecimal nuNota) throws Exception {
        // Opens a session of its own and runs imprimir inside execWithTX; the arguments are final
        // so the anonymous TXBlock can capture them.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                	imprimir(codTipOper, nuNota);
                }
            });
        } finally {
            // Closes the session whether the transaction body succeeded or threw.
            JapeSession.close(hnd);
        }
    }
    
    // ---------------------------------------
    // Imprime em impressora nativa - Transactional
    // ---------------------------------------
    private void imprimirNativoM(final BigDecimal codTipOper, final BigDecimal nuNota) throws Exception {
        // Same pattern as imprimirM, but wraps the native note printing.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                	imprimirNativo(codTipOper, nuNota);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
	
    // ---------------------------------------
    // Validações e execuções para envio ao WMS
    // ---------------------------------------
	private void validaEnvioWms(BigDecimal nunota) throws Exception
    {
            // Loads the note header by primary key; the checks below read its own fields and
            // fields reached through the company and the operation type.
            DynamicVO cabVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

            String statusCaixa = cabVO.asString("AD_STATUSCAIXA");
            // A null status becomes "Z", which is not found in "N-C", so an operation 1100 note
            // with no status fails the next check.
            if (statusCaixa == null) statusCaixa = "Z";
            
            // indexOf passes any status that is a substring of "N-C", e.g. "N" gives 0 and "C"
            // gives 2, while "A" gives -1 and throws.
            if ( (cabVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimalUtil.valueOf("1100")) == 0) && ("N-C".indexOf(statusCaixa) < 0) ) { // STATUS NECESSÁRIO
                // Prints the raw field, so a missing status shows as null rather than "Z".
                throw new Exception("Ação pode ser realizada somente após o recebimento.\n Status ATUAL "+ cabVO.asString("AD_STATUSCAIXA"));
            }
            final String prefixo = " [Mov. Automáticos] ";
            
            // Only confirmed notes (STATUSNOTA "L") go on to the WMS and conference checks.
            if (!cabVO.asString("STATUSNOTA").equals("L")) // Se não estiver confirmada
            {
                throw new Exception(prefixo+". Não possivel em notas não confirmadas.");
            }

            // When the company's financial settings use WMS, the operation type and WMS situation
            // decide; otherwise the conference status does.
            if(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS").equals("S"))
            { 				
                // Throws unless the operation type has WMS turned off ("N") or SITUACAOWMS is one
                // of 16, 15, 9, 8 or 98.
                if (!cabVO.asString("TipoOperacao.UTILIZAWMS").equals("N") && (cabVO.asInt("SITUACAOWMS")!=16 && cabVO.asInt("SITUACAOWMS")!=15 && cabVO.asInt("SITUACAOWMS")!=9 && cabVO.asInt("SITUACAOWMS")!=8 && cabVO.asInt("SITUACAOWMS")!=98))
                { 
                    throw new Exception(prefixo+". Rotina para WMS incompleta não sendo possível realizar a Emissão da Nota"); 		   
                }
            } 
            else
            {
                Boolean podeFinalizar=false;
                // The conference check applies only when the operation type has a NUCCO greater
                // than zero; without one the method returns with no check.
                if(cabVO.asInt("TipoOperacao.NUCCO") > 0){
                    // Conference status "D" or "F" lets the note continue; any other value throws
                    // below.
                    if(ConferenciaHelper.getStatusConferencia(cabVO).equals("D") || ConferenciaHelper.getStatusConferencia(cabVO).equals("F")){
                        podeFinalizar=true;
                    }
                    if(!podeFinalizar){
                        throw new Exception("Operação não pode ser realizada, pois a conferência não foi finalizada. \n Status atual: " + StringUtils.getNullAsEmpty(cabVO.asString("STATUSCONFERENCIA")));
                    }
                }
            } 
    }
    
    // ---------------------------------------
    // Validações e execuções para envio ao WMS
    // ---------------------------------------
    private void validarEnvioWms(BigDecimal nuNota) throws Exception {
        final String prefixo = " [Mov. Automáticos] ";
        // Adds two counts over every note in the load order given as :CODIGO. The first counts WMS
        // separations whose situation is not 5 or 6. The second counts notes with a WMS-using
        // operation type that have no separation link, found through the outer join plus IS NULL.
        final String condicao = " SELECT SUM(OCORRENCIA) as RESULTADO FROM ( "
                + " SELECT COUNT(*) AS OCORRENCIA FROM TGFCAB CAB,TGWSXN SXN,TGWSEP SEP,TGFTOP TOP "
                + " WHERE CAB.NUNOTA=SXN.NUNOTA "
                + " AND SXN.NUSEPARACAO = SEP.NUSEPARACAO "
                + " AND TOP.CODTIPOPER=CAB.CODTIPOPER AND TOP.DHALTER=CAB.DHTIPOPER "
                + " AND SEP.SITUACAO not in (5,6) "
                + " AND TOP.UTILIZAWMS <> 'N' "
                + " AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE ORDEMCARGA = :CODIGO) "
                + " UNION "
                + " SELECT COUNT(*) AS OCORRENCIA FROM TGFCAB CAB,TGWSXN SXN,TGFTOP TOP "
                + " WHERE CAB.NUNOTA=SXN.NUNOTA(+) "
                + " AND TOP.CODTIPOPER=CAB.CODTIPOPER AND TOP.DHALTER=CAB.DHTIPOPER "
                + " AND TOP.UTILIZAWMS <> 'N' "
                + " AND SXN.NUNOTA IS NULL "
                + " AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE ORDEMCARGA = :CODIGO )) ";
        
        JdbcWrapper jdbc = null;
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        
        NativeSql valWMSNS = new NativeSql(jdbc);
        valWMSNS.resetSqlBuf();
        valWMSNS.appendSql(condicao);
        // The nuNota argument is bound to CODIGO and compared to ORDEMCARGA, so it is used as a
        // load order number.
        valWMSNS.setNamedParameter("CODIGO", nuNota);
        ResultSet valWMSRS = valWMSNS.executeQuery();
        
        // Each COUNT branch returns a row even when nothing matches, so the SUM query yields one
        // row and next() is not checked.
        valWMSRS.next();
        
        // compareTo returns 1 only for a positive total, so even one pending separation or one
        // unlinked note blocks emission.
        if (valWMSRS.getBigDecimal("RESULTADO").compareTo(BigDecimal.ZERO) == 1) {
            throw new Exception(prefixo + ". Rotina para WMS incompleta não sendo possível realizar a Emissão da Nota");	   
        }
    }
    
    // ---------------------------------------
    // Monta uma lista com os relatórios marcados nos parâmetros, exemplo (0,1,2) ou ('') se nenhum
    // ---------------------------------------
	private String seqAenviar(ContextoAcao contexto)
	{
		String ordens="";
		
		// Checks the eleven parameters RELATORIO0 to RELATORIO10 in order; only the exact value
		// "S" counts as marked.
		for (int i=0;i<11;i++)
		{
            if ("S".equals(contexto.getParam("RELATORIO"+BigDecimal.valueOf(i).toString())))
            {
            	if (ordens.equals(""))
            	{
            		// The first marked index opens the list and later ones are added after a
            		// comma, e.g. marks on 0 and 2 build "(0" and then "(0,2".
            		ordens=ordens+"("+BigDecimal.valueOf(i).toString();
            	}
            	else
            	{
            		ordens=ordens+","+BigDecimal.valueOf(i).toString();
            	}
            }	
		}
		if (ordens!="") // COLOCA AS "("
		{
			ordens=ordens+")";
		}
		else
		{
			// With nothing marked the result is "('')", a one-item list instead of empty
			// parentheses.
			ordens=ordens+"('')";
		}
		return ordens;
	}
	
    // ---------------------------------------
    // Coloca em uma array list os emails passados no parametro
    // ---------------------------------------
	private ArrayList<String> getEmails(ContextoAcao contexto)
	{
		ArrayList<String> emailz = new ArrayList<String>();
		// The EMAILS parameter is split on ";" with no trimming, so "x; y" gives "x" and " y"; a
		// null parameter gives an empty list.
		String emails=(String)contexto.getParam("EMAILS");
		if (emails!=null)
		{
			String[] partes = emails.split(";");
			for (String email : partes)
			{
				emailz.add(email);
			}
			return emailz;
		}
		else
		{
			return emailz;
		}
	}
}
