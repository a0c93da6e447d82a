package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;

/** Stand-in of the ERP host (not the host itself): what a business rule sees. */
public class ContextoRegra {

	private final PrePersistEntityState state;

	public ContextoRegra(PrePersistEntityState state) {
		this.state = state;
	}

	public PrePersistEntityState getPrePersistEntityState() {
		return state;
	}
}
