/*
 * Builds MovementsFactory by hand for source note 200, the way the engine would, on the small data
 * set DADOS with a single active rule of type MA. The tests check the note it creates, its MOVAGE
 * link, pricing by cost, the stop on a denied NFe and the AG path over HTTP. Each test resets the
 * database, loads DADOS and sets a ServiceContext for user 0 before calling fabrica, which already
 * fails on a denied link. Two further tests cover MovAutomaticosUtils.execProcLine and
 * AutomationsUtils.concatExp.
 */
package br.com.meldaria.movautomaticos.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;

/** Behind the licence check: the records the engine would hand MovementsFactory for note 200. */
public class MovementsFactoryTest {

	/**
	 * DADOS defines company 1; operation 1100 (TIPMOV P), whose destination 3200 is TIPMOV V;
	 * product 500; MODMOVAUT 100; and cost control by company and location. It also adds notes 100
	 * and 200, with one item on 200 (10 × 25 at location 7). Rule 1/1 maps each target field to a
	 * field of the source or, as 'TipoOperacao.CODTIPOPERDESTINO', to a field of a related entity.
	 */
	static final String DADOS = "INSERT INTO TSIEMP (CODEMP, CGC, CODPARC) VALUES (1, '11111111000191', 10);\n"
			+ "INSERT INTO TGFTOP (CODTIPOPER, TIPMOV, CODMODDOC, CODTIPOPERDESTINO, NFE, USARPRECOCUSTO) VALUES (1100, 'P', 55, 3200, 'N', 'G');\n"
			+ "INSERT INTO TGFTOP (CODTIPOPER, TIPMOV, CODMODDOC, CODTIPOPERDESTINO, NFE, USARPRECOCUSTO) VALUES (3200, 'V', 55, 0, 'S', 'G');\n"
			+ "INSERT INTO TGFPRO (CODPROD, CODVOL, USOPROD) VALUES (500, 'UN', 'R');\n"
			+ "INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO) VALUES ('MODMOVAUT', 'I', 100);\n"
			+ "INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('controla.custo.empresa', 'L', 'S');\n"
			+ "INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('controla.custo.local', 'L', 'S');\n"
			+ "INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('controla.custo.controle', 'L', 'N');\n"
			+ "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, SERIENOTA) VALUES (100, 1, 10, 1100, 'P', 'A', '1');\n"
			+ "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, SERIENOTA, OBSERVACAO) VALUES (200, 1, 20, 1100, 'P', 'L', '2', 'ORIGEM');\n"
			+ "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, QTDNEG, VLRUNIT) VALUES (200, 1, 1, 500, 7, 10, 25);\n"
			+ "INSERT INTO MOVAUT (IDMOV, INSTANCIA, ATIVO) VALUES (1, 'CabecalhoNota', 'S');\n"
			+ "INSERT INTO MOVAUTITE (IDMOV, ORDEM, TIPO, ATIVO, INSTANCIA, CODTIPOPER, CODEMP, CODPARC, SERIENOTA, CODPROD, CODLOCAL, QTDNEG, VLRUNIT, FAT, NAOCONFIRMA)"
			+ " VALUES (1, 1, 'MA', 'S', 'ItemNota', 'TipoOperacao.CODTIPOPERDESTINO', 'CODEMP', 'CODPARC', 'SERIENOTA', 'CODPROD', 'CODLOCALORIG', 'QTDNEG', 'VLRUNIT', 'N', 'S');";

	private final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Banco.executarScript(Banco.conexao(), DADOS);
		ServiceContext.setCurrent(new ServiceContext(new AuthenticationInfo(BigDecimal.ZERO), null));
	}

	/**
	 * fabrica reads rule 1/1 and the header and items of note 200, passes "NUNOTA=200" as the key
	 * query, and then sets the key field and value.
	 */
	private MovementsFactory fabrica() throws Exception {
		DynamicVO conf = dwf.findEntityByPrimaryKeyAsVO("ItensMovAut", new Object[] { 1, 1 });
		MovementsFactory f = new MovementsFactory(dwf.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "CabecalhoNota.NUNOTA=200")),
				dwf.findByDynamicFinder(new FinderWrapper("ItemNota", "ItemNota.NUNOTA=200")), conf, "NUNOTA=200");
		f.setFieldKey("NUNOTA");
		f.setValueKey(new BigDecimal(200));
		return f;
	}

	/**
	 * linha returns the first row, or null when the query finds none.
	 */
	private static Map<String, Object> linha(String sql) throws Exception {
		List<Map<String, Object>> l = Banco.consultar(sql, null);
		return l.isEmpty() ? null : l.get(0);
	}

	@Test
	public void constroiNotaDaRegraERegistraMovimento() throws Exception {
		MovementsFactory f = fabrica();
		// No MOVAGE row exists yet, so the factory has no movement to reuse.
		assertTrue(!f.getMovExiste());
		f.build();
		BigDecimal nova = f.getNuNota();
		assertEquals(new BigDecimal(201), nova);
		Map<String, Object> cab = linha("SELECT CODTIPOPER, TIPMOV, CODEMP, CODPARC, SERIENOTA, STATUSNOTA FROM TGFCAB WHERE NUNOTA = 201");
		// The operation type comes from 1100's destination 3200 (TIPMOV V), and partner 20 and
		// series 2 come from note 200; the new note stays at status A.
		assertEquals("{CODTIPOPER=3200, TIPMOV=V, CODEMP=1, CODPARC=20, SERIENOTA=2, STATUSNOTA=A}", cab.toString());
		Map<String, Object> ite = linha("SELECT SEQUENCIA, CODPROD, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT, AD_INSERCAOAUT FROM TGFITE WHERE NUNOTA = 201");
		// The item is copied with VLRTOT 250.00 = 10 × 25 and AD_INSERCAOAUT set to S.
		assertEquals("{SEQUENCIA=1, CODPROD=500, CODLOCALORIG=7, QTDNEG=10.0000, VLRUNIT=25.0000, VLRTOT=250.00, AD_INSERCAOAUT=S}", ite.toString());
		// The MOVAGE row ties the entity, rule 1 sequence 1 and the key query to the new note 201,
		// with NUNOTAFAT left null.
		assertEquals("{ENTITYNAME=CabecalhoNota, IDMOV=1, SEQUENCIA=1, PKQUERY=NUNOTA=200, NUNOTA=201, NUNOTAFAT=null}", linha("SELECT * FROM MOVAGE").toString());
		// an existing movement is found again, not rebuilt
		MovementsFactory outra = fabrica();
		// A second factory on the same source finds the MOVAGE row and reports the same note
		// without building.
		assertTrue(outra.getMovExiste());
		assertEquals(nova, outra.getNuNota());
	}

	@Test
	public void precoDaTopPorCustoEForcaFaturando() throws Exception {
		// With USAPRECOTOP and DIASRETCUSTO 30 set, the cost of 9 from 40 days ago is outside the
		// window and the cost of 12 from 5 days ago is inside it. The price is therefore 12 and
		// the total 120 = 10 × 12.
		Banco.executarScript(Banco.conexao(), "UPDATE MOVAUTITE SET USAPRECOTOP = 'S', FORCAFATURANDO = 'S', DIASRETCUSTO = 30;\n"
				+ "INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSMED) VALUES (1, 500, 7, ' ', DATEADD(DAY, -40, CURRENT_TIMESTAMP), 9);\n"
				+ "INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSMED) VALUES (1, 500, 7, ' ', DATEADD(DAY, -5, CURRENT_TIMESTAMP), 12);");
		fabrica().build();
		assertEquals("{VLRUNIT=12.0000, VLRTOT=120.00, ATUALESTOQUE=0}", linha("SELECT VLRUNIT, VLRTOT, ATUALESTOQUE FROM TGFITE WHERE NUNOTA = 201").toString());
		// without a day window the host's latest cost is taken
		Banco.executarScript(Banco.conexao(), "DELETE FROM MOVAGE;\nUPDATE MOVAUTITE SET DIASRETCUSTO = 0;\n"
				+ "INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSMED) VALUES (1, 500, 7, ' ', CURRENT_TIMESTAMP, 15);");
		fabrica().build();
		assertEquals(new BigDecimal("15.0000"), linha("SELECT VLRUNIT FROM TGFITE WHERE NUNOTA = 202").get("VLRUNIT"));
	}

	@Test
	public void movimentoComNotaDeModelo55DenegadaNaoAvanca() throws Exception {
		// An existing MOVAGE link for note 200 points to note 201, of operation type 3200 and
		// STATUSNFE D, so building the factory throws before build is reached.
		Banco.executarScript(Banco.conexao(), "INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, STATUSNOTA, STATUSNFE) VALUES (201, 3200, 'L', 'D');\n"
				+ "INSERT INTO MOVAGE (ENTITYNAME, IDMOV, SEQUENCIA, PKQUERY, NUNOTA) VALUES ('CabecalhoNota', 1, 1, 'NUNOTA=200', 201);");
		try {
			fabrica();
			fail();
		} catch (Exception e) {
			assertEquals("Processo não pode avançar pois a NFe/NFCe está com status Denegada", e.getMessage());
		}
	}

	@Test
	public void tipoAGIncluiPeloServicoHttpEConfirmaPorWS() throws Exception {
		System.setProperty("host.http.porta", "0");
		// ServidorHttp.iniciar returns the port that URLSANKHYAW points to, and user 0 gets the
		// row that the authenticated calls use.
		Banco.executarScript(Banco.conexao(), "INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'senha');\n"
				+ "INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO) VALUES ('URLSANKHYAW', 'T', 'http://localhost:" + standin.ServidorHttp.iniciar() + "');");
		// FORCAFATURANDO is S, and after the build the session variable @FATURANDO is back at N.
		Banco.executar("UPDATE MOVAUTITE SET FORCAFATURANDO = 'S'", null);
		MovementsFactory f = fabrica();
		// Type AG sends the inclusion through the HTTP service, which still yields note 201 with
		// its item and the MOVAGE link.
		f.setTipo("AG");
		f.build();
		assertEquals(new BigDecimal(201), f.getNuNota());
		assertEquals("N", linha("SELECT @FATURANDO AS F").get("F"));
		assertEquals("{CODTIPOPER=3200, CODPARC=20, STATUSNOTA=A, CODPROD=500, VLRTOT=250.00}",
				linha("SELECT C.CODTIPOPER, C.CODPARC, C.STATUSNOTA, I.CODPROD, I.VLRTOT FROM TGFCAB C JOIN TGFITE I ON I.NUNOTA = C.NUNOTA WHERE C.NUNOTA = 201").toString());
		assertEquals(new BigDecimal(201), linha("SELECT NUNOTA FROM MOVAGE").get("NUNOTA"));
		// Confirming note 201 by web service moves STATUSNOTA from A to L.
		WsUtils.confirmeWithWS(new BigDecimal(201));
		assertEquals("L", linha("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 201").get("STATUSNOTA"));
		// an error answer is no confirmation
		try {
			// For note 999 the service answers status="0", and confirmeWithWS raises that answer
			// as its message.
			WsUtils.confirmeWithWS(new BigDecimal(999));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("status=\"0\""));
		}
		// callAutenticateWS returns the response document even for an error, so the status and
		// message are read from its text.
		String erro = XmlUtils.toString(WsUtils.callAutenticateWS("CACSP.outro", "mgecom", "<nota/>", null));
		assertTrue(erro, erro.contains("status=\"0\"") && erro.contains("Serviço não encontrado: CACSP.outro"));
		// a service that cannot be reached is told as it is
		int fechada;
		// A socket opened on port 0 and then closed yields a port with no listener, and the
		// ConnectException reaches the caller as it is.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			fechada = s.getLocalPort();
		}
		Banco.executar("UPDATE TSIPAR SET TEXTO = 'http://localhost:" + fechada + "' WHERE CHAVE = 'URLSANKHYAW'", null);
		try {
			WsUtils.includeWithWS(MovAutomaticosUtils.getCabecalhoNotaVO(new BigDecimal(200)), new java.util.ArrayList<DynamicVO>(), "AG");
			fail();
		} catch (java.net.ConnectException e) {
		}
	}

	/** As importarArquivo does behind the licence check: each line of a file until ";;". */
	@Test
	public void procedureRecebeChaveELinha() throws Exception {
		// CHAMADAS records each call; STP_TESTE is an alias for registrar in this class, so
		// calling the procedure runs that Java method.
		Banco.executarScript(Banco.conexao(), "CREATE TABLE CHAMADAS (TEXTO VARCHAR(100));\n"
				+ "CREATE ALIAS STP_TESTE FOR \"" + getClass().getName() + ".registrar\";");
		// Lines are numbered from 1, and reading stops at the first ";;" line.
		int n = 1;
		for (String linha : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("../../exemplos/linhas.txt"))) {
			if (";;".equals(linha)) {
				break;
			}
			MovAutomaticosUtils.execProcLine("STP_TESTE", linha, n++, "CabecalhoNota", BigDecimal.ZERO, dwf, dwf.getJdbcWrapper(), "NUNOTA", new BigDecimal(200));
		}
		// Each recorded text is the key 200, a slash, and one line of the file.
		assertEquals("[{TEXTO=200/500;CHAPA DE GRANITO;10}, {TEXTO=200/501;CHAPA DE MARMORE;2}]", Banco.consultar("SELECT TEXTO FROM CHAMADAS", null).toString());
	}

	/**
	 * The procedure's first parameter is the connection the call runs on; the key and the line
	 * follow it.
	 */
	public static void registrar(java.sql.Connection c, String chave, String linha) throws Exception {
		Banco.executarScript(c, "INSERT INTO CHAMADAS VALUES ('" + chave + "/" + linha + "');");
	}

	@Test
	public void concatExpEnvolveSoQuandoHaSegunda() {
		// A blank second expression returns the first unchanged; otherwise each side is wrapped in
		// parentheses and joined with AND, so the OR stays grouped.
		assertEquals("A=1", AutomationsUtils.concatExp("A=1", " "));
		assertEquals("(A=1) AND (B=2 OR C=3)", AutomationsUtils.concatExp("A=1", "B=2 OR C=3"));
	}
}
