/*
 * Confirms a commercial note identified by its number. The constructor that takes a number, and
 * Nota, open a JDBC session on the DWF facade, call the one-argument confirmarNota and close the
 * session in a finally block, so the session is released even when confirmation throws. The
 * one-argument confirmarNota hands the note to CACHelper. The two-argument one loads the
 * CabecalhoNota record, checks its status and confirms through ConfirmacaoNotaHelper with rules
 * built from regrasAprovarCAC.xml.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ConfirmaNota {

	public ConfirmaNota() {
	}

	public ConfirmaNota(BigDecimal nunota) throws Exception{
		
		JdbcWrapper jdbcWrapper = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
		
        try {
        		confirmarNota(nunota);
        } finally {
        	jdbcWrapper.closeSession();
        }
	}
	
	
	public BigDecimal Nota(BigDecimal nunota) throws Exception{
		JdbcWrapper jdbcWrapper = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
				
        		// Starts as the input so a value is defined before the call; on success it becomes
        		// the number confirmarNota returns.
        		BigDecimal numPedido = nunota;
        		
        try {
        		numPedido = confirmarNota(nunota);
        } finally {
        		jdbcWrapper.closeSession();
        }
		
        		return numPedido;	
	}


	
	public static BigDecimal confirmarNota(BigDecimal NNota) throws MGEModelException{
		BigDecimal nuNota = BigDecimalUtil.getValueOrZero(NNota);
		try {
			// BigDecimal.equals also compares scale, so a zero written as 0.00 does not match ZERO
			// and goes on to processarConfirmacao.
			if(!nuNota.equals(BigDecimal.ZERO)){
		
				CACHelper cacHelper = new CACHelper();
				cacHelper.processarConfirmacao(nuNota);
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			nuNota = BigDecimal.ZERO;
		}
		return nuNota;
	}
	
	
	public static BigDecimal confirmarNota(BigDecimal NNota, Boolean Confirmar) throws Exception {
		BigDecimal nuNota = BigDecimalUtil.getValueOrZero(NNota);

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

		try {
			// The record is read before the zero check below, so the lookup and the status check
			// run even for a zero note number.
			DynamicVO cabVO = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			String statusNota = cabVO.asString("STATUSNOTA");

			if ((cabVO.asInt("TipoOperacao.CODMODDOC") == 55) && ("D".equals(cabVO.asString("STATUSNFE")))) {
				throw new Exception("Processo não pode avançar pois a NFe/NFCe está com status Denegada");
			}

			// A note already at status L is returned unchanged and is not confirmed again.
			if (("L".equals(statusNota)) || (nuNota.equals(BigDecimal.ZERO)))
				return nuNota;

			ServiceContext serviceCtx = ServiceContext.getCurrent();

			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", Boolean.FALSE);

			AuthenticationInfo auth = (AuthenticationInfo) serviceCtx.getAutentication();

			// The rule bus is built with the authentication taken from the current ServiceContext,
			// and CACHelper is set up with that same context before ConfirmacaoNotaHelper runs.
			BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasAprovarCAC.xml", auth);

			CACHelper.setupContext(serviceCtx);

			ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			nuNota = BigDecimal.ZERO;
		}
		return nuNota;
	}
	
}
