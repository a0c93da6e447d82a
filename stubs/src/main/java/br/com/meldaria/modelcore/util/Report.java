package br.com.meldaria.modelcore.util;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/** Stand-in of the ERP host's report (not the host itself): the model &lt;number&gt;.jrxml of the models folder. */
public class Report {

	private final File modelo;

	public Report(BigDecimal numero) throws Exception {
		this.modelo = new File(ArquivoModeloUtils.getDiretorioModelos(), numero.toPlainString() + ".jrxml");
		if (!modelo.isFile()) {
			throw new Exception("Relatório " + numero.toPlainString() + " não encontrado: " + modelo.getPath());
		}
	}

	/** Compiles and fills the model with the parameters on that connection. */
	public JasperPrint buildJasperPrint(Map<String, Object> params, Connection conexao) throws Exception {
		JasperReport relatorio = JasperCompileManager.compileReport(modelo.getPath());
		return JasperFillManager.fillReport(relatorio, new HashMap<>(params), conexao);
	}
}
