/*
 * Tests the shared helpers one at a time: query result typing, reuse of a NativeQuery, next-key
 * lookup, timestamp truncation and month difference, logger setup, required parameters and
 * WrapperVO persistence. The database is emptied before each test and holds no rows, so each test
 * inserts what it reads.
 */
package br.com.meldaria.movautomaticos.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;

/** The public helpers other code of the ERP uses, where a rule or branch can fault. */
public class UtilitariosTest {

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
	}

	@Test
	public void visitantesCopiamNumerosComoBigDecimal() throws Exception {
		// One positional argument, plus int, double, bigint, text and null columns, shows how each
		// type is copied.
		String sql = "SELECT CAST(? AS INT) AS I, CAST(0.1 AS DOUBLE) AS D, CAST(42 AS BIGINT) AS L, 'x' AS S, CAST(NULL AS INT) AS N";
		// The TreeMap sorts the aliases, so the string compare does not depend on the order of the
		// row map. Every number prints as a BigDecimal.
		assertEquals("{D=0.1, I=7, L=42, N=null, S=x}", new java.util.TreeMap<>(Query.execute(sql, 7).getRows().get(0)).toString());
		// Rows by column index keep select order. The double must equal BigDecimal("0.1") with
		// scale 1, because BigDecimal.equals also compares scale; new BigDecimal(0.1) would not
		// match.
		assertEquals(Arrays.asList(new BigDecimal(7), new BigDecimal("0.1"), new BigDecimal(42), "x", null), Query.executeByColIndex(sql, 7).getRows().get(0));
		// Even a SMALLINT arrives as BigDecimal.
		assertEquals(BigDecimal.class, NativeQuery.execute("SELECT CAST(5 AS SMALLINT) AS P").getFirstValue(0).getClass());
		// a DATE column arrives as a Timestamp, as callers cast it
		assertEquals(Timestamp.valueOf("2026-01-02 00:00:00"), Query.execute("SELECT CAST('2026-01-02' AS DATE) AS DT").getFirstValue("DT"));
		// Both row shapes turn a DATE into a Timestamp at midnight.
		assertEquals(Timestamp.valueOf("2026-01-02 00:00:00"), Query.executeByColIndex("SELECT CAST('2026-01-02' AS DATE) AS DT").getFirstValue(0));
	}

	@Test
	public void nativeQueryReusadaTrocaSqlEArgumentos() throws Exception {
		// Named arguments are written :A in the SQL and bound by name.
		NativeQuery q = new NativeQuery("SELECT CAST(:A AS INT) AS V");
		q.setArgument("A", 1);
		assertEquals(BigDecimal.ONE, q.executeByColName().getFirstValue("V"));
		// After setSql the new text and the new argument map are used together: 2 times 10 gives
		// 20.
		q.setSql("SELECT CAST(:B AS INT) * 10 AS W");
		Map<String, Object> args = new HashMap<>();
		args.put("B", 2);
		q.setArguments(args);
		assertEquals(new BigDecimal(20), q.executeByColName().getFirstValue("W"));
		q.releaseResources();
	}

	@Test
	public void proximoRegistroComTabelaVaziaEPreenchida() throws Exception {
		UnidadeEsUtils u = new UnidadeEsUtils(null, null);
		u.setTabela("AD_FAMGR3");
		u.setCampoChave("CODPRODGR3");
		// On an empty table the next key is 1.
		assertEquals(BigDecimal.ONE, u.obtemProxReg());
		Banco.executar("INSERT INTO AD_FAMGR3 (CODPRODGR3) VALUES (41), (9)", null);
		// With keys 41 and 9 the answer is 42, the maximum plus one; a row count plus one would
		// give 3.
		assertEquals(new BigDecimal(42), u.obtemProxReg());
		// getProxReg gives back the value the last obtemProxReg computed.
		assertEquals(new BigDecimal(42), u.getProxReg());
	}

	@Test
	public void truncagemEDiferencaDeMeses() {
		Timestamp ts = Timestamp.valueOf("2024-03-15 22:20:10.5");
		// Truncation drops the time, including the fraction of a second.
		assertEquals(Timestamp.valueOf("2024-03-15 00:00:00"), TimTimeUtils.truncDay(ts));
		assertEquals(Timestamp.valueOf("2024-03-01 00:00:00"), TimTimeUtils.truncMonth(ts));
		assertEquals(Timestamp.valueOf("2024-01-01 00:00:00"), TimTimeUtils.truncYear(ts));
		// Months are counted by calendar month and not by elapsed time. A mid-month day against
		// the last day of the month two months earlier gives 2, though only about 44 days lie
		// between them.
		assertEquals(2, TimTimeUtils.getDifferenceInMonths(ts, Timestamp.valueOf("2024-01-31 00:00:00")));
		// One day apart across a month boundary still counts as a month, and the sign follows the
		// argument order, first minus second.
		assertEquals(-1, TimTimeUtils.getDifferenceInMonths(Timestamp.valueOf("2024-01-31 00:00:00"), Timestamp.valueOf("2024-02-01 00:00:00")));
	}

	@Test
	public void doisLogUtilsDaMesmaClasseNaoDuplicamAsLinhas() {
		new LogUtils(UtilitariosTest.class);
		// The first LogUtils already attached its appenders. A second one for the same class must
		// leave the count at 2 and not add them again.
		assertEquals(2, java.util.Collections.list(new LogUtils(UtilitariosTest.class).getLogger().getAllAppenders()).size());
	}

	@Test
	public void parametroObrigatorioAusente() throws Exception {
		Banco.executar("INSERT INTO TSIPAR (GRUPO, CHAVE, TIPO, INTEIRO) VALUES ('conf', 'dias', 'I', 3)", null);
		// The INTEIRO value comes back with scale 4, and assertEquals on BigDecimal checks scale,
		// so it is compared as 3.0000.
		assertEquals(new BigDecimal("3.0000"), MGEParameters.requiredAsBigDecimal("conf", "dias"));
		try {
			MGEParameters.requiredAsString("conf", "modelo");
			fail();
		} catch (Exception e) {
			// A missing key raises an error whose message names the key, not the group.
			assertEquals("O parametro \"modelo\" não foi configurado.", e.getMessage());
		}
	}

	@Test
	public void wrapperVOGravaAoPersistirDentroOuForaDaTransacao() throws Exception {
		Banco.executar("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (1, 'A')", null);
		EntityFacadeW dwf = EntityFacadeW.getNew();
		WrapperVO p = dwf.findEntityByPrimaryKey("Produto", BigDecimal.ONE);
		p.setProperty("DESCRPROD", "B");
		// setProperty alone writes nothing to the table.
		assertEquals("A", Banco.consultar("SELECT DESCRPROD FROM TGFPRO", null).get(0).get("DESCRPROD"));
		p.persist();
		p.setProperty("DESCRPROD", "C");
		p.persistAutoTran();
		assertEquals("C", Banco.consultar("SELECT DESCRPROD FROM TGFPRO", null).get(0).get("DESCRPROD"));
		try {
			// The thrown exception makes execWithTX roll back the write of D that persistAutoTran
			// made inside the block.
			JapeSession.open().execWithTX(() -> {
				p.setProperty("DESCRPROD", "D");
				p.persistAutoTran();
				throw new Exception("desfaz");
			});
			fail();
		} catch (Exception e) {
			// After the rollback the wrapper reports C, not the D that was set inside the block.
			assertEquals("C", p.asString("DESCRPROD"));
		}
	}
}
