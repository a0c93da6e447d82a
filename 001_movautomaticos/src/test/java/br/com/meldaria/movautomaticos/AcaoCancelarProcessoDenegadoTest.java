/*
 * Presses the cancel-denied-process button through Executor scripts on a freshly reset database
 * loaded with the example data and the denied-note registration. It checks the button's messages
 * and the PENDENTE and AD_DENEGADO flags it leaves. The single test steps note 201's STATUSNFE
 * through three states, so each check depends on the update before it.
 */
package br.com.meldaria.movautomaticos;

import static br.com.meldaria.movautomaticos.AutomacoesTest.contem;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

public class AcaoCancelarProcessoDenegadoTest {

	/**
	 * BOTAO ends in a space so that a note key can be appended straight after it.
	 */
	static final String BOTAO = "botao " + AcaoCancelarProcessoDenegado.class.getName() + " CabecalhoNota ";

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql\nsql ../../exemplos/registro-denegado.sql");
	}

	@Test
	public void cancelaOProcessoComNotaDenegada() throws Exception {
		String consulta = "\nconsulta SELECT NUNOTA, PENDENTE, AD_DENEGADO FROM TGFCAB WHERE NUNOTA IN (201, 202)"
				+ "\nconsulta SELECT PENDENTE, AD_DENEGADO FROM TGFITE WHERE NUNOTA = 201";
		// Note 201, before any STATUSNFE update, is refused because the button needs a confirmed
		// pre-billing.
		contem(Executor.capturar(BOTAO + "201"), "Erro: Execução possível somente em Pré Faturamento confirmado.");
		Banco.executar("UPDATE TGFCAB SET STATUSNFE = 'A' WHERE NUNOTA = 201", null);
		// With 201 at STATUSNFE 'A' and the button run on process 200, no denied note is found, so
		// 201 stays pending and unmarked.
		contem(Executor.capturar(BOTAO + "200" + consulta), "Erro: Nenhuma nota denegeda encontrada para o processo.", "{NUNOTA=201, PENDENTE=S, AD_DENEGADO=null}");
		Banco.executar("UPDATE TGFCAB SET STATUSNFE = 'D' WHERE NUNOTA = 201", null);
		// Once 201 is 'D', headers 201 and 202 and the items of 201 all end with PENDENTE=N and
		// AD_DENEGADO=S.
		contem(Executor.capturar(BOTAO + "200" + consulta), "Mensagem: Concluído com sucesso", "{NUNOTA=201, PENDENTE=N, AD_DENEGADO=S}",
				"{NUNOTA=202, PENDENTE=N, AD_DENEGADO=S}", "{PENDENTE=N, AD_DENEGADO=S}");
	}
}
