package br.com.meldaria.modelcore;

import standin.Faturamento;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** Stand-in of the ERP host (not the host itself): the platform services the plug-in looks up. */
public class PlatformServiceFactory {

	private static final PlatformServiceFactory INSTANCIA = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance() {
		return INSTANCIA;
	}

	public PlatformService lookupService(String nome) throws Exception {
		if ("@core:faturamento.service".equals(nome)) {
			return new Faturamento();
		}
		if ("@core:confirmacao.nota.service".equals(nome)) {
			return new PlatformService() {
				private final Map<String, Object> valores = new HashMap<>();

				public void set(String n, Object v) {
					valores.put(n, v);
				}

				public Object execute() throws Exception {
					new br.com.meldaria.modelcore.comercial.centrais.CACHelper().processarConfirmacao((BigDecimal) valores.get("NUNOTA"));
					return valores.get("NUNOTA");
				}
			};
		}
		throw new Exception("Serviço não encontrado: " + nome);
	}
}
