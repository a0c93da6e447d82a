package com.meldaria.util;

import java.sql.ResultSet;

/** Stand-in of the ERP host's utility (not the host's own code): only what the plug-in calls. */
public class JdbcUtils {

	/** Closes quietly; null is allowed. */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				// nada a fazer
			}
		}
	}
}
