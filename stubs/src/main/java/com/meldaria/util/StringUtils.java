package com.meldaria.util;

/** Stand-in of the ERP host's utility (not the host's own code): only what the plug-in calls. */
public class StringUtils {

	/** Null for null or blank text, else the text itself. */
	public static String getEmptyAsNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}
}
