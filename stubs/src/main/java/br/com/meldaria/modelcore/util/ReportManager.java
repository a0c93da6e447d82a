package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/** Stand-in of the ERP host (not the host itself): reports by number from the models folder. */
public class ReportManager {

	private static final ReportManager INSTANCIA = new ReportManager();

	public static ReportManager getInstance() {
		return INSTANCIA;
	}

	public Report getReport(BigDecimal numero, EntityFacade dwf) throws Exception {
		return new Report(numero);
	}
}
