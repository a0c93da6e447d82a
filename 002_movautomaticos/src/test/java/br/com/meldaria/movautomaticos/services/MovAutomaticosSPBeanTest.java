/*
 * Calls the session bean's services through Executor.capturar, which runs a command script and
 * returns its text output. Before each test the example data is loaded from SQL. findBuild,
 * resolveEntity and importarArquivo are each expected to stop with the ERROVALLIC system error,
 * and the last test checks that resolveEntity leaves no session open on its thread.
 */
package br.com.meldaria.movautomaticos.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

/** The session bean's services from their start, on the README's example data. */
public class MovAutomaticosSPBeanTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		// The data path is relative to the working directory the tests run in.
		Executor.capturar("sql ../../exemplos/dados.sql");
	}

	@Test
	public void findBuildParaNaLicenca() {
		String saida = Executor.capturar("servico MovAutomaticosSP.findBuild <notesProcess entityName=\"CabecalhoNota\" queryPk=\"NUNOTA=200\" fieldKey=\"NUNOTA\" fieldValue=\"200\"/>");
		assertTrue(saida, saida.contains("Erro: Erro no sistema ERROVALLIC"));
	}

	@Test
	public void resolveEntityEImportarArquivoParamNaLicenca() {
		// The script runs in order: load the dynaform registration, save a DynaformModify row,
		// call resolveEntity, register linhas.txt under key ARQ1, then import it.
		String saida = Executor.capturar("sql ../../exemplos/registro-dynaform.sql\n"
				+ "salvar DynaformModify RESOURCEID=br.com.tela.parceiros TIPO=U PROCEDURELINHA=STP_IMPORTA_LINHA\n"
				+ "servico MovAutomaticosSP.resolveEntity {\"codigoIstancia\": 1}\narquivo ARQ1 ../../exemplos/linhas.txt\n"
				+ "servico MovAutomaticosSP.importarArquivo {\"chaveArquivo\": \"ARQ1\", \"resourceID\": \"br.com.tela.parceiros\", \"entityName\": \"CabecalhoNota\","
				+ " \"fieldKey\": \"NUNOTA\", \"valueKey\": \"200\"}");
		assertTrue(saida, saida.contains("resolveEntity {\"codigoIstancia\": 1}\nErro: Erro no sistema ERROVALLIC"));
		// Because the error follows the echoed valueKeyString 200, the import stops only after it
		// has read the key value.
		assertTrue(saida, saida.contains("valueKeyString: 200\nErro: Erro no sistema ERROVALLIC"));
	}

	@Test
	public void resolveEntityFechaASessaoQueAbre() throws Exception {
		boolean[] aberta = { true };
		// Sessions are kept per thread, so the service runs on a fresh thread where nothing from
		// the test thread can mask a session left open. The array lets the lambda report back.
		Thread t = new Thread(() -> {
			Executor.capturar("servico MovAutomaticosSP.resolveEntity {\"codigoIstancia\": 1}");
			aberta[0] = JapeSession.hasCurrentSession();
		});
		t.start();
		// join makes the thread's write to aberta visible before the assert.
		t.join();
		assertFalse(aberta[0]);
	}
}
