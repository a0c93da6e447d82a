/*
 * Runs the note helpers on a small database that Banco rebuilds before every test. Three operation
 * types drive the cases: 3200 is a sale with NFE 'S' whose CODTIPOPERDESTINO is 4000, 4000 is a
 * purchase with NFE 'T', and 1100 is an order with NFE 'N'. Note 200 is a pending sale with one
 * item, 300 is an order already at STATUSNOTA L, and 400 is a sale whose NFe is at D. Each test
 * checks the returned values and also the rows left in TGFCAB, TGFITE, TGFVAR and MOVAGE, so the
 * asserts depend on these exact keys.
 */
package br.com.meldaria.movautomaticos.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.movautomaticos.model.helper.NotaConfirmada;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

import standin.Banco;

/** Note confirmation, NF-e approval, invoicing and the secure DANFE print, called as other code calls them. */
public class NotaHelperTest {

	/**
	 * Every test starts from the same rows, so tests can change note 200 freely. The service
	 * context is set only after the data is in place.
	 */
	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		// The TSIEMP CODPARC 10 and the MOVAGE row pointing at note 200 are only read by the
		// invoicing test, which expects that partner on the new note and fills NUNOTAFAT on that
		// row.
		Banco.executarScript(Banco.conexao(), "INSERT INTO TSIEMP (CODEMP, CGC, CODPARC) VALUES (1, '11111111000191', 10);\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, TIPMOV, CODMODDOC, CODTIPOPERDESTINO, NFE) VALUES (3200, 'V', 55, 4000, 'S');\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, TIPMOV, CODMODDOC, CODTIPOPERDESTINO, NFE) VALUES (4000, 'C', 55, 0, 'T');\n"
				+ "INSERT INTO TGFTOP (CODTIPOPER, TIPMOV, CODMODDOC, CODTIPOPERDESTINO, NFE) VALUES (1100, 'P', 0, 0, 'N');\n"
				+ "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, CHAVENFE) VALUES (200, 15, 1, 1, 2, 3200, 'V', 'A', 'CHAVE200');\n"
				+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, VLRUNIT, VLRTOT) VALUES (200, 1, 500, 7, 'L1', 2, 5, 10);\n"
				+ "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, TIPMOV, STATUSNOTA) VALUES (300, 1, 1100, 'P', 'L');\n"
				+ "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, TIPMOV, STATUSNOTA, STATUSNFE) VALUES (400, 1, 3200, 'V', 'A', 'D');\n"
				+ "INSERT INTO MOVAGE (ENTITYNAME, IDMOV, SEQUENCIA, PKQUERY, NUNOTA) VALUES ('CabecalhoNota', 1, 1, 'NUNOTA=100', 200);");
		ServiceContext.setCurrent(new ServiceContext(new AuthenticationInfo(BigDecimal.ZERO), null));
	}

	/**
	 * Returns the first column of the first row, which is only meaningful for single-column
	 * queries. A query that returns no row fails at get(0), and that failure fails the test.
	 */
	private static Object valor(String sql) throws Exception {
		return Banco.consultar(sql, null).get(0).values().iterator().next();
	}

	@Test
	public void confirmarNotasConfirmaEAprovaOuRegistraComoEstava() throws Exception {
		// Results come back in input order. Note 200, a sale at A, is confirmed (C) and its NFe is
		// written as A. Note 300, whose type has no NFe and which is already L, is reported with
		// status A and counted as approved.
		List<NotaConfirmada> notas = NotaHelper.confirmarNotas(new ArrayList<>(Arrays.asList(new BigDecimal(200), new BigDecimal(300))));
		assertEquals("C", notas.get(0).getStatus());
		assertTrue(notas.get(0).isAprovada());
		assertEquals("A", valor("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = 200"));
		assertEquals("A", notas.get(1).getStatus());
		assertTrue(notas.get(1).isAprovada());
	}

	@Test
	public void gerarLoteRejeitadoDizOEstagio() throws Exception {
		// With STATUSNOTA L and no partner, lot generation ends Rejected. The message holds a
		// newline before the stage, so the assert compares it exactly.
		Banco.executar("UPDATE TGFCAB SET STATUSNOTA = 'L', CODPARC = NULL WHERE NUNOTA = 200", null);
		try {
			NotaHelper.gerarLote(new BigDecimal(200));
			fail();
		} catch (Exception e) {
			assertEquals("Não foi possível aprovar a nota 200\nEstágio atual: Rejeitada", e.getMessage());
		}
		// a lot already sent (E) only asks for its authorisation; a TPEMISNFE 2 counts as approved
		Banco.executar("UPDATE TGFCAB SET CODPARC = 2, STATUSNFE = 'E' WHERE NUNOTA = 200", null);
		// gerarLote returns the note's record, which is read here after the authorisation.
		assertEquals("A", NotaHelper.gerarLote(new BigDecimal(200)).asString("STATUSNFE"));
		Banco.executar("UPDATE TGFCAB SET STATUSNFE = 'R', TPEMISNFE = 2 WHERE NUNOTA = 200", null);
		assertTrue(NotaHelper.isAprovada(new BigDecimal(200)));
	}

	@Test
	public void confirmaNotaRecusaDenegadaEConfirmaAsOutras() throws Exception {
		try {
			// Note 400 is at NFe status D from the fixture, so confirmation throws before anything
			// is written.
			ConfirmaNota.confirmarNota(new BigDecimal(400), true);
			fail();
		} catch (Exception e) {
			assertEquals("Processo não pode avançar pois a NFe/NFCe está com status Denegada", e.getMessage());
		}
		// The refused confirmation leaves STATUSNOTA at A.
		assertEquals("A", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 400"));
		// On success the confirmed note's number is returned.
		assertEquals(new BigDecimal(200), ConfirmaNota.confirmarNota(new BigDecimal(200), true));
		assertTrue(NotaHelper.isConfirmada(new BigDecimal(200)));
		// The one-argument overload answers ZERO for a null note instead of throwing.
		assertEquals(BigDecimal.ZERO, ConfirmaNota.confirmarNota(null));
	}

	@Test
	public void liberacaoPendenteSoSemDataDeLiberacao() throws Exception {
		// Both releases are keyed by note number on table TGFCAB. Only the one whose DHLIB is null
		// counts as pending.
		Banco.executar("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, DHLIB) VALUES (200, 'TGFCAB', 1, NULL), (300, 'TGFCAB', 1, CURRENT_TIMESTAMP)", null);
		assertTrue(NotaHelper.possuiLiberacaoPendentes(new BigDecimal(200)));
		assertFalse(NotaHelper.possuiLiberacaoPendentes(new BigDecimal(300)));
	}

	@Test
	public void elementosDaNotaEDosItens() throws Exception {
		DynamicVO item = MovAutomaticosUtils.getCabecalhoNotaVO(new BigDecimal(200));
		// Only the listed fields are written, in list order, as children of nota/cabecalho.
		Element nota = NotaHelper.buildElementNota(item, Arrays.asList("NUNOTA", "CODPARC"));
		assertEquals("<nota><cabecalho><NUNOTA>200</NUNOTA><CODPARC>2</CODPARC></cabecalho></nota>", new XMLOutputter().outputString(nota));
		// ItemNota has a two-part key, so NUNOTA 200 and SEQUENCIA 1 go in an Object[] in key
		// order.
		DynamicVO ite = EntityFacadeW.getNew().findEntityByPrimaryKey("ItemNota", new Object[] { 200, 1 });
		// In the expected XML the key fields come out empty. The 9 passed in replaces the item's
		// VLRUNIT of 5, and true adds MANTERVLRUNITINFORMADO.
		Element itens = NotaHelper.buildElementItens(Collections.singletonList(ite), Arrays.asList("NUNOTA", "SEQUENCIA", "VLRUNIT"), true, new BigDecimal(9));
		assertEquals("<itens><item><NUNOTA></NUNOTA><SEQUENCIA></SEQUENCIA><VLRUNIT>9</VLRUNIT><MANTERVLRUNITINFORMADO>true</MANTERVLRUNITINFORMADO></item></itens>",
				new XMLOutputter().outputString(itens));
		// Building the elements leaves the item's own NUNOTA as it was.
		assertEquals(new BigDecimal(200), ite.asBigDecimal("NUNOTA"));
	}

	@Test
	public void faturarNotasPendentesDeVendaEmCompra() throws Exception {
		// Invoicing only picks up notes at STATUSNOTA L, so note 200 is moved there first.
		Banco.executar("UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = 200", null);
		ArrayList<BigDecimal> notas = new ArrayList<>(Arrays.asList(new BigDecimal(200)));
		// The same list is passed as both arguments. The new note is 401, one above the highest
		// NUNOTA in the fixture (400).
		assertEquals(Arrays.asList(new BigDecimal(401)), MovAutomaticosUtils.faturarNotas(notas, notas, EntityFacadeW.getNew()));
		// Type 4000 comes from 3200's CODTIPOPERDESTINO, and TIPMOV C comes from that type.
		// NUMNOTA and CHAVENFE are copied. The sale's partner 2 becomes CODEMP, company 1's
		// CODPARC 10 becomes the partner, and CODEMPNEGOC stays 1.
		assertEquals("{CODTIPOPER=4000, TIPMOV=C, NUMNOTA=15, CHAVENFE=CHAVE200, CODPARC=10, CODEMP=2, CODEMPNEGOC=1}",
				Banco.consultar("SELECT CODTIPOPER, TIPMOV, NUMNOTA, CHAVENFE, CODPARC, CODEMP, CODEMPNEGOC FROM TGFCAB WHERE NUNOTA = 401", null).get(0).toString());
		// The new item keeps the location and lot of the source item. TGFVAR links the item back
		// to note 200.
		assertEquals("{CODLOCALORIG=7, CONTROLE=L1, NUNOTAORIG=200}",
				Banco.consultar("SELECT I.CODLOCALORIG, I.CONTROLE, V.NUNOTAORIG FROM TGFITE I JOIN TGFVAR V ON V.NUNOTA = I.NUNOTA AND V.SEQUENCIA = I.SEQUENCIA WHERE I.NUNOTA = 401", null).get(0).toString());
		// The MOVAGE row of note 200 now carries the invoice number.
		assertEquals(new BigDecimal(401), valor("SELECT NUNOTAFAT FROM MOVAGE"));
		assertTrue(NotaHelper.isConfirmada(new BigDecimal(401)));
		// no longer pending: not invoiced again
		assertTrue(MovAutomaticosUtils.faturarNotas(notas, notas, EntityFacadeW.getNew()).isEmpty());
	}

	@Test
	public void danfeDeSegurancaGuardasEMarcacao() throws Exception {
		String[] erros = { "A nota selecionada não é NFE", "A nota selecionada não é de terceiros", "A nota selecionada já está aprovada" };
		String[] preparos = { "CODTIPOPER = 1100", "CODTIPOPER = 4000", "STATUSNFE = 'A'" };
		for (int i = 0; i < erros.length; i++) {
			// Each case first restores a sale with no NFe status, so only one guard can trip.
			// erros[i] is the message expected for preparos[i].
			Banco.executar("UPDATE TGFCAB SET CODTIPOPER = 3200, STATUSNFE = NULL WHERE NUNOTA = 200", null);
			Banco.executar("UPDATE TGFCAB SET " + preparos[i] + " WHERE NUNOTA = 200", null);
			try {
				new ImpressaoDanfeSegurancaHelper().imprimir(new BigDecimal(200));
				fail();
			} catch (Exception e) {
				assertEquals(erros[i], e.getMessage());
			}
		}
		Banco.executar("UPDATE TGFCAB SET CODTIPOPER = 3200, STATUSNFE = NULL WHERE NUNOTA = 200", null);
		// With all three guards passing, printing marks the note L and its NFe S.
		new ImpressaoDanfeSegurancaHelper().imprimir(new BigDecimal(200));
		assertEquals("{STATUSNOTA=L, STATUSNFE=S}", Banco.consultar("SELECT STATUSNOTA, STATUSNFE FROM TGFCAB WHERE NUNOTA = 200", null).get(0).toString());
	}
}
