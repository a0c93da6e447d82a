/*
 * Runs the automatic-movement rules in "AG" mode for one confirmed note header chosen on screen.
 * doAction opens a Jape session and a JDBC session, requires STATUSNOTA 'L', then points an
 * AutomationsHelper at the CabecalhoNota row keyed by NUNOTA and calls analizeBuild.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;

import com.meldaria.util.BigDecimalUtil;

public class AcaoProcessaRegraAge2 implements AcaoRotinaJava {
	
	public AcaoProcessaRegraAge2() {
		super();
	}
	
	public void doAction(ContextoAcao c) throws Exception {
		Registro[] registros = c.getLinhas();
		// Zero or several selected rows show an error and return before any session is opened.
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
				ret = "Ação executada com sucesso.";
				if (!r.getCampo("STATUSNOTA").equals("L")) {
					throw new Exception("Execução possível somente a partir de notas confirmadas.");
				}
				//
				String entityName = "CabecalhoNota";
				String queryPk = "NUNOTA=" + r.getCampo("NUNOTA"); 
				String fieldKey = "NUNOTA";
				Object fieldValue = r.getCampo("NUNOTA");
				BigDecimalUtil.valueOf(r.getCampo("NUNOTA").toString());
				//
				AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, "AG");
				//
				automations.setFieldKey(fieldKey);
				// NUNOTA goes to the helper both as filter text in queryPk and as key name and
				// value before analizeBuild runs.
				automations.setValueKey(fieldValue);
				automations.analizeBuild();
				
			}
		} finally {
			// The wrapper is closed only if it was obtained, while the Jape session is closed and
			// the message set on every path.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
			c.setMensagemRetorno(ret);
		}
	}
}
