package br.com.meldaria.modelcore;

/** Stand-in of the ERP host (not the host itself): a named platform service, fed by set, run by execute. */
public interface PlatformService {
	void set(String nome, Object valor);

	Object execute() throws Exception;
}
