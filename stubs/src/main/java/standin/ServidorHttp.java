package standin;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in of the ERP host's HTTP service (not the host itself), on localhost, port from the
 * setting host.http.porta (0: any free port). POST /MODULO/service.sbr with
 * &lt;serviceRequest serviceName=".."&gt;&lt;requestBody&gt;..&lt;/requestBody&gt;&lt;/serviceRequest&gt;,
 * signed in as a user of TSIUSU (HTTP Basic, NOMEUSU and the stored INTERNO), answers
 * &lt;serviceResponse status="1"&gt;&lt;responseBody&gt;..&lt;/responseBody&gt;&lt;/serviceResponse&gt;, or a
 * status 0 with the error's statusMessage. It also serves the servlets of the deployment files
 * (META-INF/web.xml).
 */
public class ServidorHttp {

	private static Server servidor;

	public static synchronized int iniciar() throws Exception {
		if (servidor == null) {
			if (System.getProperty("org.eclipse.jetty.LEVEL") == null) {
				System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
			}
			Server s = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("host.http.porta", 8180)));
			ServletContextHandler contexto = new ServletContextHandler(ServletContextHandler.SESSIONS);
			contexto.addServlet(new ServletHolder(new Servicos()), "*.sbr");
			// Only the servlet and servlet-mapping entries of each web.xml are read here;
			// init-param, filter, listener and welcome-file entries are ignored, unlike a servlet
			// container, which applies them.
			Enumeration<URL> webs = Thread.currentThread().getContextClassLoader().getResources("META-INF/web.xml");
			while (webs.hasMoreElements()) {
				Element web = new SAXBuilder().build(webs.nextElement()).getRootElement();
				for (Object o : web.getChildren("servlet", web.getNamespace())) {
					Element sv = (Element) o;
					String nome = sv.getChildTextTrim("servlet-name", web.getNamespace());
					for (Object m : web.getChildren("servlet-mapping", web.getNamespace())) {
						if (nome.equals(((Element) m).getChildTextTrim("servlet-name", web.getNamespace()))) {
							contexto.addServlet(sv.getChildTextTrim("servlet-class", web.getNamespace()), ((Element) m).getChildTextTrim("url-pattern", web.getNamespace()));
						}
					}
				}
			}
			s.setHandler(contexto);
			s.start();
			servidor = s;
		}
		return ((ServerConnector) servidor.getConnectors()[0]).getLocalPort();
	}

	public static void aguardar() throws Exception {
		servidor.join();
	}

	public static synchronized void parar() throws Exception {
		if (servidor != null) {
			servidor.stop();
			servidor = null;
		}
	}

	/** The host services, by the name in the request. */
	private static class Servicos extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			BigDecimal usuario = entrar(req.getHeader("Authorization"));
			if (usuario == null) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Usuário ou senha inválidos.");
				return;
			}
			Element resposta = new Element("serviceResponse");
			ServiceContext ctx = new ServiceContext(new AuthenticationInfo(usuario), req);
			ServiceContext.setCurrent(ctx);
			JapeSession.SessionHandle hnd = JapeSession.open();
			try {
				Element pedido = new SAXBuilder().build(req.getInputStream()).getRootElement();
				String servico = pedido.getAttributeValue("serviceName", req.getParameter("serviceName"));
				resposta.setAttribute("serviceName", servico);
				Element corpo = pedido.getChild("requestBody");
				ctx.setRequestBody(corpo == null ? new Element("requestBody") : (Element) corpo.detach());
				if (ctx.getRequestBody().getChildren().isEmpty() && ctx.getRequestBody().getTextTrim().startsWith("{")) {
					ctx.setJsonRequestBody(JsonParser.parseString(ctx.getRequestBody().getTextTrim()).getAsJsonObject());
				}
				hnd.execWithTX(() -> executar(servico, ctx));
				Element corpoResposta = new Element("responseBody");
				if (ctx.getJsonResponse() != null) {
					corpoResposta.setText(ctx.getJsonResponse().toString());
				} else {
					corpoResposta.setContent(ctx.getBodyElement().removeContent());
				}
				resposta.setAttribute("status", "1").addContent(corpoResposta);
			} catch (Exception e) {
				Throwable causa = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
				resposta.setAttribute("status", "0").addContent(new Element("statusMessage").setText(String.valueOf(causa.getMessage())));
			} finally {
				JapeSession.close(hnd);
				ServiceContext.setCurrent(null);
			}
			resp.setContentType("text/xml; charset=UTF-8");
			resp.getOutputStream().write(new XMLOutputter().outputString(resposta).getBytes(StandardCharsets.UTF_8));
		}

		/** The user whose NOMEUSU and stored password (INTERNO) the request signs in with. */
		private static BigDecimal entrar(String autorizacao) {
			try {
				String[] us = new String(Base64.getDecoder().decode(autorizacao.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
				List<Map<String, Object>> l = Banco.consultar("SELECT CODUSU FROM TSIUSU WHERE NOMEUSU = ? AND INTERNO = ?", Arrays.asList((Object) us[0], us[1]));
				return l.isEmpty() ? null : (BigDecimal) l.get(0).get("CODUSU");
			} catch (Exception e) {
				return null;
			}
		}

		private static void executar(String servico, ServiceContext ctx) throws Exception {
			if ("CACSP.incluirNota".equals(servico)) {
				new NotaServicos().incluirNota(ctx);
			} else if ("ServicosNfeSP.confirmarNotas".equals(servico)) {
				for (Object nota : ctx.getRequestBody().getChildren()) {
					for (Object n : ((Element) nota).getChildren()) {
						if ("nunota".equalsIgnoreCase(((Element) n).getName())) {
							new CACHelper().processarConfirmacao(new BigDecimal(((Element) n).getTextTrim()));
						}
					}
				}
			} else if (servico != null && servico.startsWith("MovAutomaticosSP.")) {
				Executor.chamarBean(ctx, servico);
			} else {
				throw new Exception("Serviço não encontrado: " + servico);
			}
		}
	}
}
