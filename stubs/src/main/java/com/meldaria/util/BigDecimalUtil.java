package com.meldaria.util;

import java.math.BigDecimal;

/** Stand-in of the ERP host's utility (not the host's own code): only what the plug-in calls. */
public class BigDecimalUtil {

	public static BigDecimal getValueOrZero(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}

	/** Text to number; null or blank text gives null. */
	public static BigDecimal valueOf(String texto) {
		if (texto == null || texto.trim().isEmpty()) {
			return null;
		}
		return new BigDecimal(texto.trim());
	}
}
