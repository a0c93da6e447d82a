package standin;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The host's part, played by a stand-in (not the ERP host): a command-line front end that plays
 * the ERP screens against one database and prints what the user would see. It reads commands, one
 * a line, from the files named (or standard input); each runs in its own transaction, as the
 * logged user 0 (SUP):
 *
 * <pre>
 * sql ARQUIVO.sql                           run a SQL file (paths relative to the script's folder)
 * consulta SELECT ...                       show rows
 * salvar ENTIDADE CAMPO=valor ...           save a record (update when its key exists), listeners firing
 * excluir ENTIDADE CHAVE[,CHAVE]            delete a record, listeners firing
 * nota incluir CAMPO=valor ...              include a note header (business rules fire)
 * item incluir NUNOTA=n CAMPO=valor ...     include a note item (business rules fire)
 * nota alterar NUNOTA CAMPO=valor ...       alter a note header
 * item alterar NUNOTA,SEQUENCIA CAMPO=valor alter a note item
 * nota confirmar NUNOTA                     confirm a note (STATUSNOTA to L)
 * nota excluir NUNOTA                       delete a note and its items
 * botao CLASSE [ENTIDADE CHAVE[;CHAVE]] [PARAM=valor ...]   click an action button on those rows
 * agendada CLASSE                           one tick of a scheduled action
 * servico BEAN.METODO CORPO                 call a session bean's method (META-INF/ejb-jar.xml); CORPO is XML or JSON
 * arquivo CHAVE CAMINHO                     upload a file into the HTTP session under CHAVE
 * http iniciar | http aguardar              serve HTTP on localhost (port: setting host.http.porta) for the
 *                                           rest of the run, or until the process is stopped
 * </pre>
 *
 * Values with spaces go in double quotes; a parameter that reads as a number arrives as a Double.
 */
public class Executor {

	private final PrintStream saida;
	private Path pasta = Paths.get(".");

	public Executor(PrintStream saida) {
		this.saida = saida;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("jboss.server.log.dir") == null) {
			System.setProperty("jboss.server.log.dir", System.getProperty("java.io.tmpdir"));
		}
		Executor ex = new Executor(System.out);
		if (args.length == 0) {
			ex.executar(new String(System.in.readAllBytes()));
		}
		for (String arquivo : args) {
			ex.arquivo(Paths.get(arquivo));
		}
		ServidorHttp.parar();
	}

	/** Runs the script and returns all it printed, the plug-in's own prints included. */
	public static String capturar(String script) {
		PrintStream anterior = System.out;
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		PrintStream captura = new PrintStream(buf, true);
		System.setOut(captura);
		try {
			new Executor(captura).executar(script);
		} finally {
			System.setOut(anterior);
		}
		return buf.toString();
	}

	public void arquivo(Path arquivo) throws Exception {
		Path anterior = pasta;
		pasta = arquivo.toAbsolutePath().getParent();
		try {
			executar(new String(Files.readAllBytes(arquivo), "UTF-8"));
		} finally {
			pasta = anterior;
		}
	}

	/** Runs every command of the script; a failing command shows its error and the next one runs. */
	public void executar(String script) {
		for (String linha : script.split("\r?\n")) {
			if (linha.trim().isEmpty() || linha.trim().startsWith("#")) {
				continue;
			}
			saida.println("> " + linha.trim());
			try {
				comandoEmTransacao(linha.trim());
			} catch (Throwable e) {
				Throwable causa = e;
				while ((causa.getMessage() == null || causa.getMessage().isEmpty()) && causa.getCause() != null) {
					causa = causa.getCause();
				}
				saida.println("Erro: " + (causa.getMessage() == null ? causa.toString() : causa.getMessage().trim()));
			}
		}
	}

	private void comandoEmTransacao(String linha) throws Exception {
		ServiceContext ctx = new ServiceContext(new AuthenticationInfo(BigDecimal.ZERO), null);
		ServiceContext.setCurrent(ctx);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> comando(linha, ctx));
		} finally {
			JapeSession.close(hnd);
			ServiceContext.setCurrent(null);
		}
	}

	private void comando(String linha, ServiceContext ctx) throws Exception {
		List<String> p = separar(linha);
		String cmd = p.get(0).toLowerCase();
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		switch (cmd) {
		case "sql":
			saida.println(Banco.executarScript(Banco.conexao(), new String(Files.readAllBytes(pasta.resolve(p.get(1))), "UTF-8")) + " linha(s) afetada(s)");
			break;
		case "consulta":
			for (Map<String, Object> r : Banco.consultar(linha.substring(linha.indexOf(' ') + 1), null)) {
				saida.println(r);
			}
			break;
		case "salvar":
			salvar(dwf, Dicionario.entidade(p.get(1)), campos(p, 2));
			break;
		case "excluir":
			Persistencia.excluir(Dicionario.entidade(p.get(1)), chave(Dicionario.entidade(p.get(1)), p.get(2)));
			saida.println("Registro excluído.");
			break;
		case "nota":
		case "item":
			nota(dwf, cmd.equals("nota") ? "CabecalhoNota" : "ItemNota", p);
			break;
		case "botao":
			botao(dwf, p);
			break;
		case "agendada":
			((ScheduledAction) Extensoes.instancia("AGENDADA", p.get(1))).onTime(new ScheduledActionContext());
			saida.println("Agendamento executado.");
			break;
		case "arquivo": {
			org.apache.commons.fileupload.FileItem item = new org.apache.commons.fileupload.disk.DiskFileItemFactory()
					.createItem("arquivo", "application/octet-stream", false, pasta.resolve(p.get(2)).getFileName().toString());
			try (java.io.OutputStream out = item.getOutputStream()) {
				out.write(Files.readAllBytes(pasta.resolve(p.get(2))));
			}
			ctx.getHttpRequest().getSession().setAttribute(p.get(1), item);
			saida.println("Arquivo " + p.get(2) + " enviado como " + p.get(1) + ".");
			break;
		}
		case "http":
			saida.println("Servindo em http://localhost:" + ServidorHttp.iniciar());
			if ("aguardar".equalsIgnoreCase(p.get(1))) {
				ServidorHttp.aguardar();
			}
			break;
		case "servico":
			servico(ctx, p.get(1), linha.substring(linha.indexOf(p.get(1)) + p.get(1).length()).trim());
			break;
		default:
			throw new Exception("Comando desconhecido: " + cmd);
		}
	}

	private void salvar(EntityFacade dwf, Entidade e, Map<String, String> valores) throws Exception {
		DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance(e.getNome());
		preencher(e, vo, valores);
		Object[] chave = Persistencia.chaveDe(e, vo).getValues();
		boolean existe = !java.util.Arrays.asList(chave).contains(null) && new EntidadePersistente(e, chave).isValid();
		if (existe) {
			DynamicVO atual = Persistencia.porChave(e, chave);
			preencher(e, atual, valores);
			new EntidadePersistente(e, chave).setValueObject(atual);
			mostrar(Persistencia.porChave(e, chave));
		} else {
			mostrar(Persistencia.inserir(e, vo));
		}
	}

	private void nota(EntityFacade dwf, String entidade, List<String> p) throws Exception {
		Entidade e = Dicionario.entidade(entidade);
		String acao = p.get(1).toLowerCase();
		CACHelper cac = new CACHelper();
		switch (acao) {
		case "incluir": {
			DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance(entidade);
			preencher(e, vo, campos(p, 2));
			CACHelper.salvar(PrePersistEntityState.build(dwf, entidade, vo, null, null));
			mostrar(Persistencia.porChave(e, Persistencia.chaveDe(e, vo)));
			break;
		}
		case "alterar": {
			Object[] chave = chave(e, p.get(2));
			DynamicVO antigo = Persistencia.porChave(e, chave);
			DynamicVO novo = antigo.buildClone();
			preencher(e, novo, campos(p, 3));
			CACHelper.salvar(PrePersistEntityState.build(dwf, entidade, novo, antigo, null));
			mostrar(Persistencia.porChave(e, Persistencia.chaveDe(e, novo)));
			break;
		}
		case "confirmar":
			cac.processarConfirmacao(new BigDecimal(p.get(2)));
			mostrar(Persistencia.porChave(e, new BigDecimal(p.get(2))));
			break;
		case "excluir":
			cac.excluirNota(new BigDecimal(p.get(2)));
			saida.println("Nota excluída.");
			break;
		default:
			throw new Exception("Ação desconhecida: " + acao);
		}
	}

	private void botao(EntityFacade dwf, List<String> p) throws Exception {
		AcaoRotinaJava acao = (AcaoRotinaJava) Extensoes.instancia("BOTAO", p.get(1));
		List<Registro> linhas = new ArrayList<>();
		int i = 2;
		if (p.size() > 3 && !p.get(2).contains("=")) {
			Entidade e = Dicionario.entidade(p.get(2));
			for (String k : p.get(3).split(";")) {
				DynamicVO vo = Persistencia.porChave(e, chave(e, k));
				linhas.add(vo::getProperty);
			}
			i = 4;
		}
		Map<String, Object> params = new LinkedHashMap<>();
		for (Map.Entry<String, String> c : campos(p, i).entrySet()) {
			params.put(c.getKey(), c.getValue().matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(c.getValue()) : c.getValue());
		}
		Tela tela = new Tela(linhas.toArray(new Registro[0]), params);
		acao.doAction(tela);
		if (tela.erro != null) {
			saida.println("Erro: " + tela.erro);
		}
		if (tela.mensagem != null && !tela.mensagem.isEmpty()) {
			saida.println("Mensagem: " + tela.mensagem);
		}
	}

	private void servico(ServiceContext ctx, String metodo, String corpo) throws Exception {
		if (corpo.startsWith("<")) {
			ctx.setRequestBody((Element) new SAXBuilder().build(new java.io.StringReader("<requestBody>" + corpo + "</requestBody>")).getRootElement().detach());
		} else if (!corpo.isEmpty()) {
			ctx.setJsonRequestBody(JsonParser.parseString(corpo).getAsJsonObject());
		}
		chamarBean(ctx, metodo);
		saida.println("Resposta: " + resposta(ctx));
	}

	/** Calls BEAN.METODO of a session bean the deployment files declare. */
	static void chamarBean(ServiceContext ctx, String beanMetodo) throws Exception {
		int ponto = beanMetodo.indexOf('.');
		Object bean = Class.forName(classeDoBean(beanMetodo.substring(0, ponto)), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		try {
			bean.getClass().getMethod("ejbCreate").invoke(bean);
			bean.getClass().getMethod(beanMetodo.substring(ponto + 1), ServiceContext.class).invoke(bean, ctx);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** The JSON response, else the XML response body. */
	static String resposta(ServiceContext ctx) {
		return ctx.getJsonResponse() != null ? ctx.getJsonResponse().toString() : new XMLOutputter().outputString(ctx.getBodyElement());
	}

	/** The bean class the deployment files (META-INF/ejb-jar.xml) declare under that name. */
	static String classeDoBean(String nome) throws Exception {
		java.util.Enumeration<java.net.URL> arquivos = Thread.currentThread().getContextClassLoader().getResources("META-INF/ejb-jar.xml");
		while (arquivos.hasMoreElements()) {
			Element beans = new SAXBuilder().build(arquivos.nextElement()).getRootElement().getChild("enterprise-beans");
			for (Object o : beans.getChildren("session")) {
				if (nome.equals(((Element) o).getChildTextTrim("ejb-name"))) {
					return ((Element) o).getChildTextTrim("ejb-class");
				}
			}
		}
		throw new Exception("Serviço não implantado: " + nome);
	}

	/** What the action button sees: the selected rows, the parameters, and its answers. */
	private static class Tela implements ContextoAcao {
		private final Registro[] linhas;
		private final Map<String, Object> params;
		private String erro;
		private String mensagem;

		Tela(Registro[] linhas, Map<String, Object> params) {
			this.linhas = linhas;
			this.params = params;
		}

		public Registro[] getLinhas() {
			return linhas;
		}

		public Object getParam(String nome) {
			return params.get(nome);
		}

		public void mostraErro(String mensagem) {
			this.erro = mensagem;
		}

		public void setMensagemRetorno(String mensagem) {
			this.mensagem = mensagem;
		}
	}

	private static void preencher(Entidade e, DynamicVO vo, Map<String, String> valores) {
		for (Map.Entry<String, String> v : valores.entrySet()) {
			String col = e.coluna(v.getKey());
			vo.setProperty(v.getKey(), col == null ? v.getValue() : Persistencia.tipar(e, col, v.getValue()));
		}
	}

	private static Object[] chave(Entidade e, String texto) {
		String[] partes = texto.split(",");
		Object[] chave = new Object[partes.length];
		for (int i = 0; i < partes.length; i++) {
			chave[i] = Persistencia.tipar(e, e.coluna(e.getChave().get(Math.min(i, e.getChave().size() - 1))), partes[i]);
		}
		return chave;
	}

	private static Map<String, String> campos(List<String> p, int desde) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = desde; i < p.size(); i++) {
			int igual = p.get(i).indexOf('=');
			m.put(p.get(i).substring(0, igual), p.get(i).substring(igual + 1));
		}
		return m;
	}

	private void mostrar(ObjetoValor vo) {
		saida.println(vo);
	}

	/** Words of the line; double quotes keep spaces inside a word. */
	static List<String> separar(String linha) {
		List<String> l = new ArrayList<>();
		StringBuilder atual = new StringBuilder();
		boolean aspas = false;
		for (char c : linha.toCharArray()) {
			if (c == '"') {
				aspas = !aspas;
			} else if (Character.isWhitespace(c) && !aspas) {
				if (atual.length() > 0) {
					l.add(atual.toString());
					atual.setLength(0);
				}
			} else {
				atual.append(c);
			}
		}
		if (atual.length() > 0) {
			l.add(atual.toString());
		}
		return l;
	}
}
