package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import standin.Banco;
import standin.NotaServicos;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's NF-e services (an outside service, not the host itself): there is no
 * tax authority here, so a status query reads the note's STATUSNFE and a lot sent for processing
 * gets the answer NotaServicos.autorizar gives.
 */
public class ServicosNFeHelper2 {

	private String statusUltimaConsulta;

	public static ServicosNFeHelper2 build() {
		return new ServicosNFeHelper2();
	}

	/** The states using DPEC are listed in the text parameter UFSDPEC. */
	public boolean ufUsaDpec(String uf) throws Exception {
		Object ufs = MGECoreParameter.getParameter("UFSDPEC");
		return uf != null && ufs != null && Arrays.asList(ufs.toString().split("\\s*,\\s*")).contains(uf);
	}

	public void consultarStatusDaNota(BigDecimal nuNota) throws Exception {
		List<Map<String, Object>> l = Banco.consultar("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = ?", Arrays.asList((Object) nuNota));
		statusUltimaConsulta = l.isEmpty() ? null : (String) l.get(0).get("STATUSNFE");
	}

	public void consultaDPEC(BigDecimal nuNota) throws Exception {
		consultarStatusDaNota(nuNota);
	}

	public String getStatusUltimaConsultaNFe() {
		return statusUltimaConsulta;
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> notas, boolean aguardar) throws Exception {
		for (BigDecimal n : notas) {
			NotaServicos.autorizar(n, "1 = 1");
		}
	}
}
