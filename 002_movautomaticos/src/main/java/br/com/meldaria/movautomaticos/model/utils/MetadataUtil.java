package br.com.meldaria.movautomaticos.model.utils;

import java.util.List;

/**
 * Reads the host's field-option dictionary (TDDOPC).
 */
public class MetadataUtil {

	/**
	 * The label of one option of a field, for example TGFCAB, STATUSNFE, "A". A value with no
	 * label in the dictionary is returned as it is.
	 */
	public static String getOptionLabel(String tabela, String campo, String valor) throws Exception {
		List<Object> labels = Query.execute("SELECT OPCAO FROM TDDOPC WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?",
				new Object[] { tabela, campo, valor }).getList("OPCAO");
		return labels.isEmpty() ? valor : (String) labels.get(0);
	}
}
