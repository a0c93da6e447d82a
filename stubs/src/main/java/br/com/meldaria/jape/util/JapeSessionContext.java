package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;

/** Stand-in of the ERP host's session context (not the host's own code): properties of the thread's session. */
public class JapeSessionContext {

	public static void putProperty(String nome, Object valor) {
		JapeSession.putProperty(nome, valor);
	}
}
