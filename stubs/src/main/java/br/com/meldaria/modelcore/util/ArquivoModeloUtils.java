package br.com.meldaria.modelcore.util;

/** Stand-in of the ERP host (not the host itself): the report models folder is the setting host.modelos. */
public class ArquivoModeloUtils {

	public static String getDiretorioModelos() {
		return System.getProperty("host.modelos", "stubs/modelos");
	}
}
