/*
 * Presses the processing buttons and confirms notes under each registered rule class, checking
 * that every path stops at the licence check. The licence error text LICENCA and the contem helper
 * are shared with the other test classes. The database is reset and reloaded before each test, so
 * no test sees another's updates.
 */
package br.com.meldaria.movautomaticos;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

/** The "MA"/"AT" jobs from their start, on the README's example data: they end in the licence check. */
public class AutomacoesTest {

	static final String LICENCA = "Erro: Erro no sistema ERROVALLIC";

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql\nsql ../../exemplos/registro-automacoes.sql");
	}

	/**
	 * When a fragment is missing, the assertion fails with the whole output as its message;
	 * fragments are checked independently, not in order.
	 */
	static void contem(String saida, String... trechos) {
		for (String t : trechos) {
			assertTrue(saida, saida.contains(t));
		}
	}

	@Test
	public void acaoProcessaRegraValidaEParaNaLicenca() throws Exception {
		String botao = "botao " + AcaoProcessaRegra.class.getName() + " CabecalhoNota ";
		// One script holds three presses: the two selected keys are refused, unconfirmed note 100
		// is refused, and only 200 reaches the licence error, which the last fragment ties to the
		// 200 command line.
		contem(Executor.capturar(botao + "100;200\n" + botao + "100\n"
				+ botao + "200\n"),
				"Erro: Selecione apenas uma linha.",
				"Erro: Execução possível somente a partir de notas confirmadas.",
				botao + "200\n" + LICENCA);
		// With no delivered quantity on note 200, the button stops earlier, at the receipt check.
		Banco.executar("UPDATE TGFITE SET QTDENTREGUE = 0 WHERE NUNOTA = 200", null);
		contem(Executor.capturar(botao + "200"), "Erro: Ação pode ser realizada somente após o recebimento.");
	}

	@Test
	public void acaoProcessaTransfParaNaLicenca() {
		contem(Executor.capturar("botao " + AcaoProcessaTransf.class.getName() + " AD_CABTRANSF 200"), LICENCA);
	}

	@Test
	public void regrasRecusamAConfirmacaoNaLicenca() throws Exception {
		// Each rule class in turn is the only REGRA row in HOST_EXTENSOES, so confirming note 100
		// runs just that class; STATUSNOTA staying A shows that the confirmation was refused.
		for (Class<?> regra : new Class<?>[] { EventosRegraFerraz.class, EventosRegraKifrango.class, EventosRegraMeldaria.class, EventosRegraDragao.class }) {
			Banco.executar("DELETE FROM HOST_EXTENSOES WHERE TIPO = 'REGRA'", null);
			Banco.executar("INSERT INTO HOST_EXTENSOES (TIPO, CLASSE) VALUES ('REGRA', '" + regra.getName() + "')", null);
			contem(Executor.capturar("nota confirmar 100\nconsulta SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 100"), LICENCA, "{STATUSNOTA=A}");
		}
	}
}
