package br.com.meldaria.movautomaticos.model.utils;

/**
 * Turns the SQL a command receives into the SQL to run. The SQL the plug-in sends holds no macro,
 * so it is run as written.
 */
public class MacroTranslator {

	public static String translate(String sql) {
		return sql;
	}
}
