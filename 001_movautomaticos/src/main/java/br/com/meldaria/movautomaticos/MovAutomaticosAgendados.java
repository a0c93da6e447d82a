/*
 * On each scheduled run, selects at most one note that meets the filters and has no AD_MOVPROC row
 * yet, inserts its NUNOTA into AD_MOVPROC, then runs AutomationsHelper on that note's
 * CabecalhoNota entity. The inserted row makes the NOT EXISTS filter skip that note on later runs.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;

import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * Classe OnTime para movimentar processo de automacao. Cria registro no pendente.
 *
 */

public class MovAutomaticosAgendados implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext context) {
		
		JdbcWrapper jdbc = null;
		NativeSql movSQL = null;
		
		try {
			
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			// The session must be open before NativeSql runs on this wrapper; the finally block
			// closes it.
			jdbc.openSession();
			
			movSQL = new NativeSql(jdbc);
			// TOP 1 with ORDER BY NUNOTA takes the lowest matching number, so one note is handled
			// per run.
			movSQL.appendSql ("   SELECT TOP 1 NUNOTA FROM TGFCAB C \t\t\t\t\t");
			movSQL.appendSql ("   WHERE NOT EXISTS (SELECT 1 FROM AD_MOVPROC P \t\t");
			movSQL.appendSql (" \t\t\t\t\t WHERE P.NUNOTA=C.NUNOTA) \t\t\t");
			movSQL.appendSql (" \t AND EXISTS (\tSELECT 1 FROM AD_MOVATOP T \t\t\t");
			movSQL.appendSql (" \t\t\t\t\tWHERE T.CODTIPOPER = C.CODTIPOPER)  ");
			movSQL.appendSql (" \t AND C.NUNOTA > 73855 \t\t\t\t\t\t\t\t");
			movSQL.appendSql (" \t AND C.STATUSNOTA = 'L' \t\t\t\t \t\t\t");
			// ISNULL turns a null status into 'Z', which is not in the list, so notes with no
			// status are left out.
			movSQL.appendSql ("   AND ISNULL(C.AD_STATUSCAIXA,'Z') \tIN ('N','C')\t");
			movSQL.appendSql ("   ORDER BY C.NUNOTA \t\t\t\t\t\t\t\t\t");
			movSQL.setReuseStatements(true);
			
			ResultSet movRS = movSQL.executeQuery();
			
			if( movRS.next() ) {
				
				// cria registro de pendentes
				DynamicVO movProcessVO = (DynamicVO) dwf.getDefaultValueObjectInstance("AD_MOVPROC");
				movProcessVO.setProperty("NUNOTA", movRS.getBigDecimal("NUNOTA") );
				dwf.createEntity("AD_MOVPROC", movProcessVO);
				
				// cria objeto de automacao para a nota
				String queryPk     = "NUNOTA=" + movRS.getBigDecimal("NUNOTA");
				String fieldKey    = "NUNOTA";
				Object fieldValue  = movRS.getBigDecimal("NUNOTA");
				String entityName  = "CabecalhoNota";
				
				AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, new Object[] {movRS.getBigDecimal("NUNOTA")}, "AG");
				automations.setFieldKey(fieldKey);
				automations.setValueKey(fieldValue);
				automations.analizeBuild();
				
			}
			
			if( movRS != null ) movRS.close();
			
		}catch( Exception e) {
			// Any failure is printed and ends the run; the finally block still runs.
			e.printStackTrace();
			return;
		}finally {
			
			// Releases the statement first, then closes the session it used.
			NativeSql.releaseResources(movSQL);
			JdbcWrapper.closeSession(jdbc);
			
		}
		
	}

}
