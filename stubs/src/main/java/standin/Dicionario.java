package standin;

import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the ERP host's entity dictionary (not the host itself): host-entidades.txt of the
 * stand-in, then every project's entidades.txt on the classpath, one entity a line.
 */
public class Dicionario {

	private static Map<String, Entidade> entidades;

	private static synchronized Map<String, Entidade> entidades() {
		if (entidades == null) {
			Map<String, Entidade> m = new LinkedHashMap<>();
			try {
				carregar(m, Dicionario.class.getResource("/host-entidades.txt"));
				Enumeration<URL> projetos = Thread.currentThread().getContextClassLoader().getResources("entidades.txt");
				while (projetos.hasMoreElements()) {
					carregar(m, projetos.nextElement());
				}
			} catch (Exception e) {
				throw new IllegalStateException("Dicionário de entidades ilegível: " + e.getMessage(), e);
			}
			entidades = m;
		}
		return entidades;
	}

	private static void carregar(Map<String, Entidade> m, URL url) throws Exception {
		for (String linha : Banco.ler(url).split("\r?\n")) {
			if (!linha.trim().isEmpty() && !linha.trim().startsWith("#")) {
				Entidade e = Entidade.ler(linha);
				m.put(e.getNome(), e);
			}
		}
	}

	public static Entidade entidade(String nome) {
		Entidade e = entidades().get(nome);
		if (e == null) {
			throw new IllegalArgumentException("Entidade não cadastrada no dicionário: " + nome);
		}
		return e;
	}

	public static void registrar(Entidade e) {
		entidades().put(e.getNome(), e);
	}

	public static void remover(String nome) {
		entidades().remove(nome);
	}
}
