package standin;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in of the ERP host's HTTP session (not the host itself): for commands the runner plays
 * outside HTTP, a request whose session keeps attributes in memory, one session for the run.
 */
public class SessaoHttp {

	private static final Map<String, Object> ATRIBUTOS = Collections.synchronizedMap(new HashMap<>());

	public static final HttpSession SESSAO = (HttpSession) Proxy.newProxyInstance(SessaoHttp.class.getClassLoader(),
			new Class[] { HttpSession.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getAttribute": return ATRIBUTOS.get(a[0]);
				case "setAttribute": ATRIBUTOS.put((String) a[0], a[1]); return null;
				case "removeAttribute": ATRIBUTOS.remove(a[0]); return null;
				// The id is a fixed value, the same for every run.
				case "getId": return "standin";
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				case "toString": return "HttpSession(standin)";
				// Any other session method throws, unlike a servlet container's session.
				default: throw new UnsupportedOperationException("HttpSession." + m.getName() + " fora do stand-in");
				}
			});

	public static HttpServletRequest requisicao() {
		return (HttpServletRequest) Proxy.newProxyInstance(SessaoHttp.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getSession": return SESSAO;
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
					case "toString": return "HttpServletRequest(standin)";
					// Any request method but getSession throws, unlike a container's request.
					default: throw new UnsupportedOperationException("HttpServletRequest." + m.getName() + " fora do stand-in");
					}
				});
	}
}
