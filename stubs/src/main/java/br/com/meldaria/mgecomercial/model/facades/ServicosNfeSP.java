package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

/** Stand-in of the ERP host's NF-e service (not the host itself): notes named in the request body. */
public interface ServicosNfeSP {
	void gerarLote(ServiceContext ctx) throws Exception;

	void buscaProcessamentoLote(ServiceContext ctx) throws Exception;

	void marcarDanfeSeguranca(ServiceContext ctx) throws Exception;

	void marcarDanfeSegurancaConfirmando(ServiceContext ctx) throws Exception;
}
