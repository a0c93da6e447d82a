/*
 * Presses the AG-type buttons and ticks the scheduled job MovAutomaticosAgendados on reset example
 * data with the web-services registration. Within a test, each script runs on the database state
 * left by the previous one, so the ticks accumulate rows in AD_MOVPROC.
 */
package br.com.meldaria.movautomaticos;

import static br.com.meldaria.movautomaticos.AutomacoesTest.LICENCA;
import static br.com.meldaria.movautomaticos.AutomacoesTest.contem;

import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

/** The "AG" jobs from their start, on the README's example data. */
public class WebServicosTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql\nsql ../../exemplos/registro-web-servicos.sql");
	}

	@Test
	public void botoesAge2EAutParamNaLicenca() {
		// Each button stops at the licence check for confirmed note 200 and refuses unconfirmed
		// note 100.
		for (Class<?> botao : new Class<?>[] { AcaoProcessaRegraAge2.class, AcaoProcessaRegraAut.class }) {
			contem(Executor.capturar("botao " + botao.getName() + " CabecalhoNota 200\nbotao " + botao.getName() + " CabecalhoNota 100"),
					LICENCA, "Erro: Execução possível somente a partir de notas confirmadas.");
		}
	}

	@Test
	public void cadaTickDaAgendadaRegistraUmaNota() {
		// One tick runs the job once and then lists AD_MOVPROC in order.
		String tick = "agendada " + MovAutomaticosAgendados.class.getName() + "\nconsulta SELECT NUNOTA FROM AD_MOVPROC ORDER BY NUNOTA\n";
		contem(Executor.capturar(tick), "{NUNOTA=73856}\n");
		contem(Executor.capturar(tick), "{NUNOTA=73856}\n{NUNOTA=73857}\n");
		String terceiro = Executor.capturar(tick);
		// The first two ticks each add one note (73856, then 73857); the third adds none, so 73858
		// must not appear.
		contem(terceiro, "{NUNOTA=73856}\n{NUNOTA=73857}\n");
		assertFalse(terceiro, terceiro.contains("73858"));
	}
}
