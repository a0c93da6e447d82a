package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.comercial.centrais.CACHelper;

import java.math.BigDecimal;

/** Stand-in of the ERP host (not the host itself): confirms a note as the note centre does. */
public class ConfirmacaoNotaHelper {

	public static void confirmarNota(BigDecimal nuNota, BarramentoRegra regras) throws Exception {
		new CACHelper().processarConfirmacao(nuNota);
	}
}
