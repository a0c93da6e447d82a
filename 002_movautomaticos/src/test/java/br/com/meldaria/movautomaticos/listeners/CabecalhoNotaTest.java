/*
 * Registers the CabecalhoNota listener for the CabecalhoNota entity and deletes note 300 through
 * Executor. "beforeDelete" must appear directly before the deletion message, which shows that the
 * listener runs before the row is removed.
 */
package br.com.meldaria.movautomaticos.listeners;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

public class CabecalhoNotaTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Banco.executarScript(Banco.conexao(),
				"INSERT INTO HOST_EXTENSOES (TIPO, ENTIDADE, CLASSE) VALUES ('LISTENER', 'CabecalhoNota', '" + CabecalhoNota.class.getName() + "');\n"
				+ "INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA) VALUES (300, 1, 'A');");
	}

	@Test
	public void excluirCabecalhoImprimeBeforeDelete() {
		String saida = Executor.capturar("excluir CabecalhoNota 300");
		assertTrue(saida, saida.contains("beforeDelete\nRegistro excluído."));
	}
}
