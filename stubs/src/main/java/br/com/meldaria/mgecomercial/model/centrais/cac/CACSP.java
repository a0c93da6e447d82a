package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.ws.ServiceContext;

/** Stand-in of the ERP host's note centre service (not the host itself). */
public interface CACSP {
	/** Includes the note of the request body; the response body gets its key in a pk element. */
	void incluirNota(ServiceContext ctx) throws Exception;
}
