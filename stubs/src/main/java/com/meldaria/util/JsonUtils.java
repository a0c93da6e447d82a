package com.meldaria.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/** Stand-in of the ERP host's utility (not the host's own code): reads members of a JSON body. */
public class JsonUtils {

	private static JsonElement membro(JsonObject obj, String nome) {
		JsonElement e = obj == null ? null : obj.get(nome);
		return e == null || e.isJsonNull() ? null : e;
	}

	public static String getString(JsonObject obj, String nome) {
		JsonElement e = membro(obj, nome);
		return e == null ? null : e.getAsString();
	}

	public static BigDecimal getBigDecimal(JsonObject obj, String nome) {
		JsonElement e = membro(obj, nome);
		return e == null ? null : e.getAsBigDecimal();
	}
}
