/*
 * Action button routine that prints report 137 with the NUNOTA parameter fixed at 105934, whatever
 * record it is run on. The ContextoAcao it receives is never read.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;

import com.meldaria.util.BigDecimalUtil;

import java.util.HashMap;

public class ImprimirRelatorio implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao c) throws Exception {

	    ArquivoModeloUtils.getDiretorioModelos();
	    HashMap<String, Object> parameters = new HashMap<>();
	    parameters.put("NUNOTA", BigDecimalUtil.valueOf("105934"));
	    ImpressaoRelatorioHelper.imprimirRelatorio(BigDecimalUtil.valueOf("137"), parameters);
	}
}
