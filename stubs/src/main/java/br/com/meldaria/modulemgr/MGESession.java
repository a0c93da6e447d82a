package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

/** Stand-in of the ERP host (not the host itself): the stand-in keeps one HTTP session, its own parent. */
public class MGESession {

	public static HttpSession getSessaoPai(HttpSession sessao) {
		return sessao;
	}
}
