/*
 * Execute reads its inputs by name from the map that set fills, so every set call must come first;
 * each new NUNOTA is read back off the cloned header after CACHelper.salvar, and the source note
 * becomes non-pending only after all its items are copied.
 */
package standin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's invoicing service "@core:faturamento.service" (not the host itself):
 * each note of NUNOTACOLLECTION becomes a new note of CODTIPOPER with its items, each new item
 * linked to its origin in TGFVAR; the source stops being pending. Returns the new keys.
 */
public class Faturamento implements PlatformService {

	private final Map<String, Object> valores = new HashMap<>();

	@Override
	public void set(String nome, Object valor) {
		valores.put(nome, valor);
	}

	@Override
	public Object execute() throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		BigDecimal codTipOper = (BigDecimal) valores.get("CODTIPOPER");
		DynamicVO top = ComercialUtils.getTipoOperacao(codTipOper);
		if (top == null) {
			throw new Exception("TOP de faturamento " + codTipOper + " não cadastrada.");
		}
		Timestamp data = (Timestamp) valores.get("DTFATURAMENTO");
		List<BigDecimal> novas = new ArrayList<>();
		for (Object origem : (Collection<?>) valores.get("NUNOTACOLLECTION")) {
			BigDecimal nuOrigem = (BigDecimal) origem;
			DynamicVO cab = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuOrigem).buildClone();
			cab.setProperty("NUNOTA", null);
			cab.setProperty("CODTIPOPER", codTipOper);
			cab.setProperty("TIPMOV", top.asString("TIPMOV"));
			cab.setProperty("STATUSNOTA", "A");
			cab.setProperty("PENDENTE", "S");
			cab.setProperty("SERIENOTA", valores.get("SERIE"));
			cab.setProperty("DTNEG", data);
			cab.setProperty("DTENTSAI", valores.get("DTENTRADASAIDA"));
			CACHelper.salvar(PrePersistEntityState.build(dwf, "CabecalhoNota", cab, null, null));
			BigDecimal nova = cab.asBigDecimal("NUNOTA");
			for (DynamicVO item : dwf.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuOrigem }))) {
				DynamicVO novo = item.buildClone();
				novo.setProperty("NUNOTA", nova);
				CACHelper.salvar(PrePersistEntityState.build(dwf, "ItemNota", novo, null, null));
				DynamicVO var = (DynamicVO) dwf.getDefaultValueObjectInstance("CompraVendavariosPedido");
				var.setProperty("NUNOTA", nova);
				var.setProperty("SEQUENCIA", novo.asBigDecimal("SEQUENCIA"));
				var.setProperty("NUNOTAORIG", nuOrigem);
				var.setProperty("SEQUENCIAORIG", item.asBigDecimal("SEQUENCIA"));
				dwf.createEntity("CompraVendavariosPedido", var);
			}
			DynamicVO fonte = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuOrigem);
			fonte.setProperty("PENDENTE", "N");
			dwf.findEntityByPrimaryKey("CabecalhoNota", nuOrigem).setValueObject(fonte);
			novas.add(nova);
		}
		return novas;
	}
}
