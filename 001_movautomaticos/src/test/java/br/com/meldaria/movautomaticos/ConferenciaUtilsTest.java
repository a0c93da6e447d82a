/*
 * Calls ConferenciaUtils directly on reset example data with the item-rules registration, so its
 * copy, parameter, parent-product and item helpers run without the licence check that the button
 * paths hit. Results are read back as row text through linhas, which prints Banco.consultar's list
 * of column maps. Expected strings therefore follow the column order of each SELECT.
 */
package br.com.meldaria.movautomaticos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

/** Behind the licence check: the conference copy, and ConferenciaUtils' other public calls. */
public class ConferenciaUtilsTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql\nsql ../../exemplos/registro-regras-itens.sql");
	}

	private static String linhas(String sql) throws Exception {
		return Banco.consultar(sql, null).toString();
	}

	@Test
	public void duplicaNaTopDeConferenciaELigaOsDois() throws Exception {
		DynamicVO pedido = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", 500);
		// Duplicating order 500 returns the single new note 502. The two rows then point at each
		// other through AD_NUNOTACONF, and the copy carries operation type 1001.
		assertEquals(Arrays.asList(new BigDecimal(502)), ConferenciaUtils.duplicar(pedido));
		assertEquals("[{NUNOTA=500, CODTIPOPER=1000, STATUSNOTA=A, NUMNOTA=0, AD_NUNOTACONF=502}, {NUNOTA=502, CODTIPOPER=1001, STATUSNOTA=A, NUMNOTA=0, AD_NUNOTACONF=500}]",
				linhas("SELECT NUNOTA, CODTIPOPER, STATUSNOTA, NUMNOTA, AD_NUNOTACONF FROM TGFCAB WHERE NUNOTA IN (500, 502) ORDER BY NUNOTA"));
		try {
			// Note 200 has no conference operation type configured, so duplicar throws, and its
			// message is compared character for character.
			ConferenciaUtils.duplicar(EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", 200));
			fail();
		} catch (Exception e) {
			assertEquals("Necess\ufffdrio configurar TOP de confer\ufffdncia para esse movimento.", e.getMessage());
		}
	}

	@Test
	public void duplicaOFinanceiroNaCopiaEBaixaOOriginal() throws Exception {
		// Title 1 belongs to note 500 and is provisional; title 2 belongs to note 501 and must
		// come through untouched.
		Banco.executarScript(Banco.conexao(), "INSERT INTO TGFFIN (NUFIN, NUNOTA, VLRDESDOB, PROVISAO) VALUES (1, 500, 80, 'S');\n"
				+ "INSERT INTO TGFFIN (NUFIN, NUNOTA, VLRDESDOB) VALUES (2, 501, 99);");
		Map<String, Object> dados = new HashMap<>();
		dados.put("CAMPOCHAVEPAI", "NUNOTA");
		dados.put("CHAVEATUAL", new BigDecimal(500));
		dados.put("INSTANCIAS", new String[] { "CabecalhoNota", "Financeiro" });
		// The map form of duplicar copies the CabecalhoNota and its Financeiro rows linked by
		// NUNOTA 500, with "P" as the second argument, and returns the new note 502.
		assertEquals(new BigDecimal(502), new ConferenciaUtils().duplicar(dados, "P"));
		// The original title is settled (DHBAIXA set), the copy becomes title 3 on note 502 with
		// the same 80.00 but PROVISAO N, and title 2 is unchanged.
		assertEquals("[{NUFIN=1, NUNOTA=500, VLRDESDOB=80.00, PROVISAO=S, BAIXADO=true}, {NUFIN=2, NUNOTA=501, VLRDESDOB=99.00, PROVISAO=null, BAIXADO=false},"
				+ " {NUFIN=3, NUNOTA=502, VLRDESDOB=80.00, PROVISAO=N, BAIXADO=false}]",
				linhas("SELECT NUFIN, NUNOTA, VLRDESDOB, PROVISAO, DHBAIXA IS NOT NULL AS BAIXADO FROM TGFFIN ORDER BY NUFIN"));
	}

	@Test
	public void parametroNumericoObrigatorio() throws Exception {
		// A missing MODCONF row and a value of 0 must both raise the same "must be filled" error;
		// the row is deleted first in each round so that the rounds stay independent.
		for (String valor : new String[] { null, "0" }) {
			Banco.executar("DELETE FROM TSIPAR WHERE CHAVE = 'MODCONF'", null);
			if (valor != null) {
				Banco.executar("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO) VALUES ('MODCONF', 'I', " + valor + ")", null);
			}
			try {
				ConferenciaUtils.getParamBig("MODCONF");
				fail();
			} catch (Exception e) {
				assertEquals("O modelo de nota MODCONF deve ser preenchido para uso nesta rotina.", e.getMessage());
			}
		}
		// compareTo is used so that the scale of the returned BigDecimal does not matter.
		assertEquals(0, new BigDecimal(100).compareTo(ConferenciaUtils.getParamBig("MODMOVAUT")));
	}

	@Test
	public void produtoPaiPelaFamiliaOuOProprio() throws Exception {
		// Product 600 has parent 500, product 601 has a family row with a null parent and yields
		// ZERO, and product 700 has no row and comes back as itself.
		Banco.executar("INSERT INTO AD_FAMGR3 (CODPRODGR3, CODPRODGR2) VALUES (600, 500), (601, NULL)", null);
		assertEquals(new BigDecimal(500), ConferenciaUtils.getProdutoPai(new BigDecimal(600)));
		assertEquals(BigDecimal.ZERO, ConferenciaUtils.getProdutoPai(new BigDecimal(601)));
		assertEquals(new BigDecimal(700), ConferenciaUtils.getProdutoPai(new BigDecimal(700)));
		// getProdPaiVO of product 600 returns the parent's product record, and its description is
		// checked.
		assertEquals("CHAPA DE GRANITO", ConferenciaUtils.getProdPaiVO(new BigDecimal(600)).asString("DESCRPROD"));
	}

	@Test
	public void itemZeradoDoModeloENotaPorChave() throws Exception {
		DynamicVO modelo = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { 501, 1 });
		// zeraItemVO builds a new item from item 501/1; the expected text lists every field the
		// new item carries, including the discount and totals.
		DynamicVO novo = ConferenciaUtils.zeraItemVO(modelo);
		assertEquals("ItemNota{CODPROD=600, CODLOCALORIG=1, QTDNEG=12.0000, SEQUENCIA=1, VLRUNIT=8.0000, VLRDESC=0.00, PERCDESC=5.0000, VLRTOT=96.00,"
				+ " INFORMARPRECO=true, NUNOTA=501, USOPROD=D}", novo.toString());
		// getNotaPLE wraps the header of note 501, whose TIPMOV is P.
		assertEquals("P", ((DynamicVO) ConferenciaUtils.getNotaPLE(new BigDecimal(501)).getValueObject()).asString("TIPMOV"));
	}
}
