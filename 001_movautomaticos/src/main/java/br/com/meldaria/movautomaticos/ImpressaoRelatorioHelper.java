package br.com.meldaria.movautomaticos;

import br.com.meldaria.movautomaticos.model.utils.PrintHtml5;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;

/**
 * Prints a report by number: PrintHtml5 fills it with the parameters, and the filled report goes
 * to the printer, whose spool is the folder of the setting movautomaticos.impressora, one PDF a
 * print.
 */
public class ImpressaoRelatorioHelper {

	/**
	 * True when the report was printed. PrintHtml5's errors (no report, no pages) propagate.
	 */
	public static boolean imprimirRelatorio(BigDecimal nuRel, Map<String, Object> parametros) throws Exception {
		PrintHtml5 impressao = new PrintHtml5(ServiceContext.getCurrent(), nuRel, parametros);
		File impressora = new File(System.getProperty("movautomaticos.impressora", "impressora"));
		impressora.mkdirs();
		File pdf = new File(impressora, nuRel.toPlainString() + "-" + System.currentTimeMillis() + ".pdf");
		JasperExportManager.exportReportToPdfFile(impressao.getJasperPrint(), pdf.getPath());
		return pdf.isFile();
	}
}
