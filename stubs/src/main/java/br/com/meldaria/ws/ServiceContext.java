package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import standin.SessaoHttp;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Stand-in of the ERP host's service context (not the host itself): the request and response of
 * the command the host is running, current per thread.
 */
public class ServiceContext {

	private static final ThreadLocal<ServiceContext> ATUAL = new ThreadLocal<>();

	private Element requestBody = new Element("requestBody");
	private final Element bodyElement = new Element("responseBody");
	private JsonObject jsonRequestBody;
	private JsonObject jsonResponse;
	private final AuthenticationInfo autentication;
	private final HttpServletRequest httpRequest;

	public ServiceContext(AuthenticationInfo autentication, HttpServletRequest httpRequest) {
		this.autentication = autentication;
		this.httpRequest = httpRequest == null ? SessaoHttp.requisicao() : httpRequest;
	}

	public static ServiceContext getCurrent() {
		return ATUAL.get();
	}

	public static void setCurrent(ServiceContext ctx) {
		ATUAL.set(ctx);
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(Element requestBody) {
		this.requestBody = requestBody;
	}

	/** The response body. */
	public Element getBodyElement() {
		return bodyElement;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	public void setJsonRequestBody(JsonObject jsonRequestBody) {
		this.jsonRequestBody = jsonRequestBody;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public Object getAutentication() {
		return autentication;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}
}
