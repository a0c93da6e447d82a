package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/** Stand-in of the ERP host (not the host itself): makes the named action class. */
public class JavaAction {

	public JavaAction(String className, BigDecimal moduleID, String masterEntity, EntityFacade entityFacade) throws Exception {
		Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}
}
