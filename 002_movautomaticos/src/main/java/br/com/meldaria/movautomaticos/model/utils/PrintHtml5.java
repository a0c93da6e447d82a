/*
 * Fills a stored JasperReports report, found by its number, with the given parameter map over a
 * database connection that stays open only while the report is filled. The three-argument
 * constructor stores its inputs and runs print() at once. The no-argument constructor leaves the
 * caller to call setNuRel and setParams and then print(). The result is read afterwards with
 * getJasperPrint().
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class PrintHtml5 {

	private ServiceContext ctx;
	private String chave;
	private BigDecimal nuRel;
	private Map<String, Object> params;
	private JasperPrint jasperPrint;
	
	public void setContexto(ServiceContext ctx) {
		this.ctx = ctx;
	}
	public String getChave() {
		return chave;
	}
	public JasperPrint getJasperPrint() {
		return jasperPrint;		
	}
	public void setNuRel(BigDecimal nuRel) {
		this.nuRel = nuRel;
	}
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}	
	
	/**
	 * The report is filled during construction, so any exception from print(), including the
	 * empty-report one, propagates out of new and no instance is returned.
	 */
	public PrintHtml5(ServiceContext ctx, BigDecimal nuRel, Map<String, Object> params) throws Exception {
		this.ctx = ctx;
		this.nuRel = nuRel;
		this.params = params;
		print();
	}
	
	public PrintHtml5() {}
	
	/**
	 * Opens a session on the DWF facade's JDBC wrapper, looks up the report by nuRel and fills it
	 * with params over that session's connection, storing the result in jasperPrint in place of
	 * any earlier one.
	 */
	public void print() throws Exception {
		JdbcWrapper jdbc = null;
		try { 
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();  
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			ReportManager reportManager = ReportManager.getInstance();
			Report etiquetaReport = reportManager.getReport(this.nuRel, dwfEntityFacade);
			
			BigDecimal userId = null;
		    if (ServiceContext.getCurrent() != null) {
		    	userId = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
		    }
		    
			// jasperPrint is assigned before the check below, so after that exception
			// getJasperPrint() returns the null or zero-page print.
			jasperPrint = etiquetaReport.buildJasperPrint(this.params, jdbc.getConnection()); 
			
			// A null print or one with zero pages counts as a failure, so a normal return always
			// means at least one page was produced.
			if (jasperPrint == null || jasperPrint.getPages().size() <= 0)
				throw new Exception("Impress\u00e3o de etiquetas cancelada.\nNenhuma p\u00ef\u00bf\u00bdgina a apresentar. Verifique o filtro e tente novamente.");
			
		} finally {			
			// Runs on success and on failure, so the session opened above is closed once the fill
			// ends either way.
			JdbcWrapper.closeSession(jdbc);
		}		
	}	
}
