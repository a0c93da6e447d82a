package br.com.meldaria.movautomaticos.model.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Calls a service of the ERP's HTTP service endpoint as a given user: POSTs
 * &lt;serviceRequest serviceName=".."&gt;&lt;requestBody&gt;xml&lt;/requestBody&gt;&lt;/serviceRequest&gt; to
 * URL/module/service.sbr?serviceName=.. and returns the &lt;serviceResponse&gt; as a DOM Document.
 */
public class SWServiceInvoker {

	private final String url;
	private final String usuario;
	private final String senha;
	private boolean criptedPass;

	public SWServiceInvoker(String url, String usuario, String senha) {
		this.url = url;
		this.usuario = usuario;
		this.senha = senha;
	}

	/**
	 * TRUE: the password is the one stored for the user, already encrypted, and is sent as it is.
	 */
	public void setCriptedPass(Boolean criptedPass) {
		this.criptedPass = Boolean.TRUE.equals(criptedPass);
	}

	public Document call(String serviceName, String module, String xml) throws Exception {
		String corpo = "<serviceRequest serviceName=\"" + serviceName + "\"><requestBody>" + (xml == null ? "" : xml) + "</requestBody></serviceRequest>";
		HttpURLConnection con = (HttpURLConnection) new URL(url + "/" + module + "/service.sbr?serviceName="
				+ URLEncoder.encode(serviceName, "UTF-8")).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + senha).getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("X-Senha-Criptografada", criptedPass ? "S" : "N");
		try (OutputStream out = con.getOutputStream()) {
			out.write(corpo.getBytes(StandardCharsets.UTF_8));
		}
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("Erro HTTP " + con.getResponseCode() + " ao chamar " + serviceName);
		}
		byte[] resposta;
		try (InputStream in = con.getInputStream()) {
			resposta = in.readAllBytes();
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(resposta));
	}
}
