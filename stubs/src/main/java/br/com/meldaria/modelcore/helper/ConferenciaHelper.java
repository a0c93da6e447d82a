package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;

/** Stand-in of the ERP host (not the host itself): a note's conference status, as the note stores it. */
public class ConferenciaHelper {

	public static String getStatusConferencia(DynamicVO cabVO) {
		String status = cabVO.asString("STATUSCONFERENCIA");
		return status == null ? "" : status;
	}
}
