package br.com.meldaria.modelcore.util;

import standin.Banco;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's parameters (not the host itself): the host table TSIPAR holds each
 * parameter's name (CHAVE), optional group (GRUPO), type (TIPO: I number, T text, L logical S/N,
 * D date) and value in the column of its type. An absent parameter reads as null.
 */
public class MGECoreParameter {

	public static Object getParameter(String nome) throws Exception {
		return ler(Banco.consultar("SELECT * FROM TSIPAR WHERE CHAVE = ? AND GRUPO IS NULL", Arrays.asList((Object) nome)));
	}

	public static Object getParameter(String grupo, String nome) throws Exception {
		return ler(Banco.consultar("SELECT * FROM TSIPAR WHERE GRUPO = ? AND CHAVE = ?", Arrays.asList((Object) grupo, nome)));
	}

	private static Object ler(List<Map<String, Object>> linhas) {
		if (linhas.isEmpty()) {
			return null;
		}
		Map<String, Object> p = linhas.get(0);
		switch (String.valueOf(p.get("TIPO"))) {
		case "I": return p.get("INTEIRO");
		case "L": return p.get("LOGICO") == null ? null : "S".equals(p.get("LOGICO"));
		case "D": return p.get("DATA");
		default: return p.get("TEXTO");
		}
	}
}
