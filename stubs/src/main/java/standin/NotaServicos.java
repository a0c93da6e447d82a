package standin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgecomercial.model.centrais.cac.CACSP;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSP;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * Stand-in of the ERP host's note facades (not the host itself). incluirNota makes the note of the
 * request body through the note centre. The NF-e calls have no tax authority behind them: a lot
 * of a confirmed note is authorised (STATUSNFE A) when the note has a partner and items, else
 * rejected (R); a secure print is marked S.
 */
public class NotaServicos implements CACSP, ServicosNfeSP {

	@Override
	public void incluirNota(ServiceContext ctx) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		Element nota = ctx.getRequestBody().getChild("nota");
		DynamicVO cab = ler(dwf, "CabecalhoNota", nota.getChild("cabecalho"));
		cab.setProperty("NUNOTA", null);
		CACHelper.salvar(PrePersistEntityState.build(dwf, "CabecalhoNota", cab, null, null));
		BigDecimal nuNota = cab.asBigDecimal("NUNOTA");
		Element itens = nota.getChild("itens");
		for (Object item : itens == null ? new ArrayList<>() : itens.getChildren("item")) {
			DynamicVO vo = ler(dwf, "ItemNota", (Element) item);
			vo.setProperty("NUNOTA", nuNota);
			vo.setProperty("SEQUENCIA", null);
			CACHelper.salvar(PrePersistEntityState.build(dwf, "ItemNota", vo, null, null));
		}
		Element pk = new Element("pk");
		pk.addContent(new Element("NUNOTA").setText(nuNota.toPlainString()));
		ctx.getBodyElement().addContent(pk);
	}

	/** An element's children as the entity's column values. */
	private static DynamicVO ler(EntityFacade dwf, String entidade, Element e) {
		DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance(entidade);
		Entidade ent = Dicionario.entidade(entidade);
		for (Object o : e.getChildren()) {
			Element c = (Element) o;
			String col = ent.coluna(c.getName());
			if (col != null) {
				vo.setProperty(c.getName(), c.getText().isEmpty() ? null : Persistencia.tipar(ent, col, c.getText()));
			}
		}
		return vo;
	}

	private static List<BigDecimal> notas(ServiceContext ctx) {
		List<BigDecimal> l = new ArrayList<>();
		for (Object o : ctx.getRequestBody().getChild("notas").getChildren("nunota")) {
			l.add(new BigDecimal(((Element) o).getTextTrim()));
		}
		return l;
	}

	/** The tax authority's answer to the lot of a confirmed note, under the given condition. */
	public static void autorizar(BigDecimal nuNota, String condicao) throws Exception {
		Banco.executar("UPDATE TGFCAB SET STATUSNFE = CASE WHEN CODPARC IS NOT NULL AND EXISTS (SELECT 1 FROM TGFITE I WHERE I.NUNOTA = TGFCAB.NUNOTA)"
				+ " THEN 'A' ELSE 'R' END WHERE NUNOTA = ? AND STATUSNOTA = 'L' AND " + condicao, Arrays.asList((Object) nuNota));
	}

	@Override
	public void gerarLote(ServiceContext ctx) throws Exception {
		for (BigDecimal n : notas(ctx)) {
			autorizar(n, "1 = 1");
		}
	}

	@Override
	public void buscaProcessamentoLote(ServiceContext ctx) throws Exception {
		for (BigDecimal n : notas(ctx)) {
			autorizar(n, "STATUSNFE IN ('E', 'I')");
		}
	}

	@Override
	public void marcarDanfeSeguranca(ServiceContext ctx) throws Exception {
		for (BigDecimal n : notas(ctx)) {
			Banco.executar("UPDATE TGFCAB SET STATUSNFE = 'S' WHERE NUNOTA = ?", Arrays.asList((Object) n));
		}
	}

	@Override
	public void marcarDanfeSegurancaConfirmando(ServiceContext ctx) throws Exception {
		for (BigDecimal n : notas(ctx)) {
			new CACHelper().processarConfirmacao(n);
		}
		marcarDanfeSeguranca(ctx);
	}
}
