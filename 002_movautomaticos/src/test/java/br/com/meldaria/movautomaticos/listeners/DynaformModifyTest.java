/*
 * Saves and deletes DynaformModify records through Executor and reads back the ONCLICK of screen
 * event 10 in TRDEVC. Saving points it at the dynaform launcher, and deleting puts the
 * ${dynaform:...} reference back. The other tests check that sessions opened during these commands
 * are closed on the calling thread, and that missing screen or event links block a save but not a
 * deletion.
 */
package br.com.meldaria.movautomaticos.listeners;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

public class DynaformModifyTest {

	/**
	 * EVENTO is appended to a script to print event 10's ONCLICK after the commands.
	 */
	static final String EVENTO = "\nconsulta SELECT ONCLICK FROM TRDEVC WHERE NUCONTROLE = 10";

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/registro-dynaform.sql");
	}

	/**
	 * Each fragment is checked independently, and a failure shows the whole output.
	 */
	static void contem(String saida, String... trechos) {
		for (String t : trechos) {
			assertTrue(saida, saida.contains(t));
		}
	}

	@Test
	public void salvarApontaOEventoDaTelaEExcluirDevolve() {
		// Saving a U-type record for the parceiros screen points ONCLICK at DynaformLauncher with
		// entityName Parceiro.
		contem(Executor.capturar("salvar DynaformModify RESOURCEID=br.com.tela.parceiros TIPO=U" + EVENTO),
				"{ONCLICK=/movautomaticos/DynaformLauncher.xhtml5?mgeSession=${mge.session.id}&resourceID=${resourceID}&entityName=Parceiro&pureDynaform=true&isFirstAccess=N}");
		// Deleting by the key "RESOURCEID,TIPO" restores the dynaform reference.
		contem(Executor.capturar("excluir DynaformModify br.com.tela.parceiros,U" + EVENTO), "{ONCLICK=${dynaform:Parceiro}}");
	}

	@Test
	public void asSessoesQueOOuvinteAbreSeFecham() throws Exception {
		// A one-element array lets the lambda pass its result out of the thread.
		boolean[] aberta = new boolean[1];
		// The commands run on their own thread, so hasCurrentSession reflects only the sessions
		// they opened, including the one used by a save that fails for an unknown screen.
		Thread pedido = new Thread(() -> {
			Executor.capturar("salvar DynaformModify RESOURCEID=br.com.tela.parceiros TIPO=U\nexcluir DynaformModify br.com.tela.parceiros,U\n"
					+ "salvar DynaformModify RESOURCEID=br.com.tela.outra TIPO=U");
			aberta[0] = JapeSession.hasCurrentSession();
		});
		pedido.start();
		pedido.join();
		assertFalse(aberta[0]);
	}

	@Test
	public void elosQueFaltamRecusamOSalvarMasNaoAExclusao() throws Exception {
		// With event 10's ONCLICK emptied, the parceiros save fails on the missing click event.
		Banco.executar("UPDATE TRDEVC SET ONCLICK = '' WHERE NUCONTROLE = 10", null);
		String contagem = "\nconsulta SELECT COUNT(*) AS N FROM DYNAFORMMODIFY";
		// Each of the three saves fails on a different missing link (no screen, no launch event,
		// no click event), and none leaves a row.
		contem(Executor.capturar("salvar DynaformModify RESOURCEID=br.com.tela.outra TIPO=U\n"
				+ "salvar DynaformModify RESOURCEID=br.com.tela.semevento TIPO=U\nsalvar DynaformModify RESOURCEID=br.com.tela.parceiros TIPO=U" + contagem),
				"Erro: Não foi localizado nenhuma tela com o ID 'br.com.tela.outra'", "Erro: Não foi localizado evento de lançamento para a tela 'Tela sem evento', verifique se ela é uma tela válida.",
				"Erro: Não foi localizado evento de clique para a tela 'Parceiros'", "{N=0}");
		// Rows inserted directly with the same links missing are still deleted, and ONCLICK stays
		// empty.
		Banco.executar("INSERT INTO DYNAFORMMODIFY (RESOURCEID, TIPO) VALUES ('br.com.tela.outra', 'U'), ('br.com.tela.parceiros', 'U')", null);
		contem(Executor.capturar("excluir DynaformModify br.com.tela.outra,U\nexcluir DynaformModify br.com.tela.parceiros,U" + contagem + EVENTO),
				"{N=0}", "{ONCLICK=}");
	}
}
