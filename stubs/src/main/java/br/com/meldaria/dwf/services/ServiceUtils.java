package br.com.meldaria.dwf.services;

import br.com.meldaria.mgecomercial.model.centrais.cac.CACSPHome;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPHome;

import standin.NotaServicos;

/** Stand-in of the ERP host (not the host itself): the facades the plug-in looks up, by their home. */
public class ServiceUtils {

	public static Object getStatelessFacade(String nome, Class<?> home) throws Exception {
		if (home == CACSPHome.class || home == ServicosNfeSPHome.class) {
			return new NotaServicos();
		}
		throw new Exception("Facade não disponível: " + nome);
	}
}
