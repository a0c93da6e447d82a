package br.com.meldaria.modelcore.util;

import br.com.meldaria.ws.ServiceContext;

/** Stand-in of the ERP host (not the host itself): only what the plug-in calls. */
public class SPBeanUtils {

	/** Makes the context the current one of the thread. */
	public static void setupContext(ServiceContext ctx) {
		ServiceContext.setCurrent(ctx);
	}
}
