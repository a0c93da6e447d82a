package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/** Stand-in of the ERP host (not the host itself): both facades work on the one host database. */
public class EntityFacadeFactory {

	private static final EntityFacade FACADE = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return FACADE;
	}

	public static EntityFacade getCoreFacade() {
		return FACADE;
	}
}
