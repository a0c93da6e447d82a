package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import standin.Banco;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Stand-in of the ERP host's note printer (a device, not the host itself): each print is recorded
 * in the host table HOST_IMPRESSOES, with the note, the printer and the moment.
 */
public class ImpressaoNotaHelpper {

	private DynamicVO nota;

	/** The printer the note goes to, kept on the session. */
	public static void addDocumentPrinterOnSession(BigDecimal nuNota, String impressora) {
		JapeSession.putProperty("impressora.nota." + nuNota, impressora);
	}

	public void inicializaNota(BigDecimal nuNota) throws Exception {
		nota = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	}

	/** Only a confirmed note prints. */
	public void validacoesImpressaoNota() throws Exception {
		if (!"L".equals(nota.asString("STATUSNOTA"))) {
			throw new Exception("A nota " + nota.asBigDecimal("NUNOTA") + " não está confirmada e não pode ser impressa.");
		}
	}

	public void imprimirNota() throws Exception {
		Object impressora = JapeSession.getProperty("impressora.nota." + nota.asBigDecimal("NUNOTA"));
		Banco.executar("INSERT INTO HOST_IMPRESSOES (NUNOTA, IMPRESSORA, DHIMPRESSAO) VALUES (?, ?, ?)",
				Arrays.asList(nota.asBigDecimal("NUNOTA"), impressora == null ? "PADRAO" : impressora, new Timestamp(System.currentTimeMillis())));
	}
}
