/*
 * Presses the default-discount button and inserts items under the item rules, then reads item,
 * header and financial rows back. Only the base example data is loaded before each test. Each test
 * loads its own registration script at the head of its Executor script, so the rule in play is the
 * one that script registers.
 */
package br.com.meldaria.movautomaticos;

import static br.com.meldaria.movautomaticos.AutomacoesTest.LICENCA;
import static br.com.meldaria.movautomaticos.AutomacoesTest.contem;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

/** The discount button and the item rules from their start, on the README's example data. */
public class DescontoERegrasDeItensTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql");
	}

	@Test
	public void descontoPadraoNosItensSemPoliticaERefazFinanceiro() {
		String botao = "botao " + AcaoAplicarDescontoPadrao.class.getName() + " CabecalhoNota ";
		// The two-key press is refused. On note 200 with PERCDESC=10, only item 1 takes the
		// discount (25.00 off, ICMS 27.00) and item 2 stays at 0, while the header value and the
		// financial installment both come to 425.00.
		contem(Executor.capturar("sql ../../exemplos/registro-desconto.sql\n" + botao + "100;200 PERCDESC=10\n" + botao + "200 PERCDESC=10\n"
				+ "consulta SELECT SEQUENCIA, PERCDESC, VLRDESC, VLRICMS FROM TGFITE WHERE NUNOTA = 200\n"
				+ "consulta SELECT N.VLRNOTA, F.VLRDESDOB FROM TGFCAB N JOIN TGFFIN F ON F.NUNOTA = N.NUNOTA WHERE N.NUNOTA = 200"),
				"Erro: Selecione apenas uma linha.", "{SEQUENCIA=1, PERCDESC=10.0000, VLRDESC=25.00, VLRICMS=27.00}",
				"{SEQUENCIA=2, PERCDESC=0.0000, VLRDESC=0.00, VLRICMS=null}", "{VLRNOTA=425.00, VLRDESDOB=425.00}");
	}

	@Test
	public void regraDragaoDevolveODescontoSoDoItemAutomatico() throws Exception {
		// incluir ends at AD_INSERCAOAUT= so that each use appends S or N followed by the target
		// note.
		String incluir = "item incluir CODEMP=1 CODPROD=500 QTDNEG=4 VLRUNIT=25 VLRTOT=100 AD_PERCDESCBKPLEO=10 AD_INSERCAOAUT=";
		// There are three inclusions: an automatic item on 200, a manual item on 200, and an
		// automatic item on note 999, which fails with the primitive-order error.
		String saida = Executor.capturar("sql ../../exemplos/registro-dragao.sql\n" + incluir + "S NUNOTA=200\n" + incluir + "N NUNOTA=200\n"
				+ incluir + "S NUNOTA=999\nconsulta SELECT NUNOTA, SEQUENCIA, PERCDESC, VLRDESC, AD_APLICOUDESC FROM TGFITE WHERE SEQUENCIA > 1 OR NUNOTA = 999");
		// Only the automatic item (sequence 2) keeps its backup discount of 10%, or 10.00 on a
		// total of 100, and is flagged AD_APLICOUDESC=S; the manual item (sequence 3) gets no
		// discount.
		contem(saida, "{NUNOTA=200, SEQUENCIA=2, PERCDESC=10.0000, VLRDESC=10.00, AD_APLICOUDESC=S}",
				"{NUNOTA=200, SEQUENCIA=3, PERCDESC=0.0000, VLRDESC=0.00, AD_APLICOUDESC=null}",
				"NUNOTA=999\nErro: Erro ao aplicar valores do pedido primitivo\n");
		// With FORCARETIRADESC set on operation type 1100, a further automatic item (sequence 4)
		// ends with no discount at all.
		Banco.executar("UPDATE TGFTOP SET FORCARETIRADESC = 'S' WHERE CODTIPOPER = 1100", null);
		contem(Executor.capturar(incluir + "S NUNOTA=200"), "SEQUENCIA=4", "VLRDESC=0.00, PERCDESC=0.0000");
	}

	@Test
	public void regraLitoralNoPedidoNaConfirmacaoENaExclusao() {
		// An item with delivery C goes on order 500 and a plain item goes on note 200; note 500 is
		// then confirmed and deleted.
		String saida = Executor.capturar("sql ../../exemplos/registro-regras-itens.sql\n"
				+ "item incluir NUNOTA=500 CODEMP=1 CODPROD=600 CODLOCALORIG=1 QTDNEG=14 VLRUNIT=10 VLRTOT=140 AD_ENTREGA=C\n"
				+ "item incluir NUNOTA=200 CODEMP=1 CODPROD=600 CODLOCALORIG=1 QTDNEG=12 VLRUNIT=10 VLRTOT=120\n"
				+ "consulta SELECT NUNOTA, QTDNEG, VLRUNIT, PERCDESC, VLRTOT, ATUALESTOQUE FROM TGFITE WHERE CODPROD = 600 AND NUNOTA IN (200, 500)\n"
				+ "nota confirmar 500\nnota excluir 500\n"
				+ "consulta SELECT NUNOTA, STATUSNOTA FROM TGFCAB WHERE NUNOTA IN (500, 501)\nconsulta SELECT COUNT(*) AS MOVAGE FROM MOVAGE");
		// Only the item on 500 is rewritten: quantity 14 becomes 18 and price 10 becomes 8 with a
		// 5% discount, so the total is 144.00 (18 × 8), and ATUALESTOQUE is 0. The confirmation
		// stops at the licence check, note 501 stays A, and MOVAGE is empty after the deletion.
		contem(saida, "{NUNOTA=200, QTDNEG=12.0000, VLRUNIT=10.0000, PERCDESC=0.0000, VLRTOT=120.00, ATUALESTOQUE=null}",
				"{NUNOTA=500, QTDNEG=18.0000, VLRUNIT=8.0000, PERCDESC=5.0000, VLRTOT=144.00, ATUALESTOQUE=0}",
				"nota confirmar 500\nNUNOTA\n" + LICENCA, "{NUNOTA=501, STATUSNOTA=A}\n", "{MOVAGE=0}");
	}
}
