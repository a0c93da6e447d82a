package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import standin.Extensoes;

/**
 * Stand-in of the ERP host's rule bus (not the host itself): runs every business rule registered
 * (HOST_EXTENSOES, TIPO REGRA) at one moment of a note operation, and keeps the state it ran on.
 */
public class BarramentoRegra {

	private PrePersistEntityState state;

	public static BarramentoRegra build(Class<?> origem, String arquivoRegras, AuthenticationInfo auth) {
		return new BarramentoRegra();
	}

	public PrePersistEntityState getState() {
		return state;
	}

	/** Runs the rules' method of that name (beforeInsert, afterUpdate, ...); an exception refuses the operation. */
	public void disparar(String momento, PrePersistEntityState estado) throws Exception {
		this.state = estado;
		ContextoRegra ctx = new ContextoRegra(estado);
		for (String classe : Extensoes.classes("REGRA", null)) {
			Regra r = (Regra) Extensoes.instancia("REGRA", classe);
			switch (momento) {
			case "beforeInsert": r.beforeInsert(ctx); break;
			case "afterInsert": r.afterInsert(ctx); break;
			case "beforeUpdate": r.beforeUpdate(ctx); break;
			case "afterUpdate": r.afterUpdate(ctx); break;
			case "beforeDelete": r.beforeDelete(ctx); break;
			default: r.afterDelete(ctx);
			}
		}
	}
}
