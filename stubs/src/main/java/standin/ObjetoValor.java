/*
 * Properties live in an insertion-ordered map and are matched by name ignoring case, keeping the
 * first spelling stored. A name that is not stored but contains a dot is split and followed
 * through asDymamicVO, which queries the referenced entity on the reference's column pairs and
 * takes the first row in descending key order. A clone copies the value map and key, but not the
 * element name, user object or deleted flag. Views made by wrapInterface share this same object,
 * and desembrulhar recovers it.
 */
package standin;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's DynamicVO (not the host's own code): a record's properties by name.
 * A dotted path ("TipoOperacao.CODMODDOC") is resolved through the entity's references, read from
 * the database when asked.
 */
public class ObjetoValor implements DynamicVO {

	private static final long serialVersionUID = 1L;

	private final Entidade entidade;
	private final Map<String, Object> valores = new LinkedHashMap<>();
	private Object chavePrimaria;
	private String nomeElemento;
	private Object objetoUsuario;
	private boolean excluido;

	public ObjetoValor(Entidade entidade) {
		this.entidade = entidade;
		this.nomeElemento = entidade.getNome();
	}

	public Entidade getEntidade() {
		return entidade;
	}

	/** The stand-in's own object behind a DynamicVO, or behind a view made by wrapInterface. */
	public static DynamicVO desembrulhar(Object vo) {
		if (vo != null && Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof Visao) {
			return ((Visao) Proxy.getInvocationHandler(vo)).alvo;
		}
		return (DynamicVO) vo;
	}

	private String nomeGuardado(String nome) {
		if (valores.containsKey(nome)) {
			return nome;
		}
		for (String k : valores.keySet()) {
			if (k.equalsIgnoreCase(nome)) {
				return k;
			}
		}
		return null;
	}

	@Override
	public Object getProperty(String name) {
		String guardado = nomeGuardado(name);
		if (guardado != null) {
			return valores.get(guardado);
		}
		int ponto = name.indexOf('.');
		if (ponto > 0) {
			DynamicVO ref = asDymamicVO(name.substring(0, ponto));
			return ref == null ? null : ref.getProperty(name.substring(ponto + 1));
		}
		return null;
	}

	@Override
	public void setProperty(String name, Object value) {
		String guardado = nomeGuardado(name);
		valores.put(guardado != null ? guardado : name, value);
	}

	/** The record a reference points at, read now; null when its local values are empty. */
	@Override
	public DynamicVO asDymamicVO(String prop) {
		int ponto = prop.indexOf('.');
		if (ponto > 0) {
			DynamicVO ref = asDymamicVO(prop.substring(0, ponto));
			return ref == null ? null : ref.asDymamicVO(prop.substring(ponto + 1));
		}
		Entidade.Referencia r = entidade.getReferencias().get(prop);
		if (r == null) {
			Object v = getProperty(prop);
			return v instanceof DynamicVO ? (DynamicVO) v : null;
		}
		Entidade alvo = Dicionario.entidade(r.alvo);
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<>();
		for (String[] par : r.pares) {
			Object v = getProperty(par[0]);
			if (v == null) {
				return null;
			}
			where.append(where.length() > 0 ? " AND " : "").append(alvo.coluna(par[1])).append(" = ?");
			args.add(v);
		}
		List<ObjetoValor> achados = Persistencia.buscar(alvo, where.toString(), args, Persistencia.ordemChaveDesc(alvo), 1);
		return achados.isEmpty() ? null : achados.get(0);
	}

	@Override
	public String asString(String prop) {
		Object v = getProperty(prop);
		return v == null ? null : v.toString();
	}

	@Override
	public BigDecimal asBigDecimal(String prop) {
		Object v = getProperty(prop);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String texto = v.toString().trim();
		return texto.isEmpty() ? null : new BigDecimal(texto);
	}

	@Override
	public BigDecimal asBigDecimalOrZero(String prop) {
		BigDecimal v = asBigDecimal(prop);
		return v == null ? BigDecimal.ZERO : v;
	}

	@Override
	public int asInt(String prop) {
		return asBigDecimalOrZero(prop).intValue();
	}

	@Override
	public long asLong(String prop) {
		return asBigDecimalOrZero(prop).longValue();
	}

	@Override
	public double asDouble(String prop) {
		return asBigDecimalOrZero(prop).doubleValue();
	}

	@Override
	public boolean asBoolean(String prop) {
		Object v = getProperty(prop);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("S".equalsIgnoreCase(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	@Override
	public Timestamp asTimestamp(String prop) {
		Object v = getProperty(prop);
		if (v == null || v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		return Timestamp.valueOf(v.toString());
	}

	@Override
	public byte[] asBlob(String prop) {
		Object v = getProperty(prop);
		return v instanceof byte[] ? (byte[]) v : v == null ? null : v.toString().getBytes();
	}

	@Override
	public char[] asClob(String prop) {
		Object v = getProperty(prop);
		return v == null ? null : v.toString().toCharArray();
	}

	@Override
	public Collection asCollection(String prop) {
		Object v = getProperty(prop);
		return v instanceof Collection ? (Collection) v : null;
	}

	@Override
	public DynamicVO buildClone() {
		ObjetoValor c = new ObjetoValor(entidade);
		c.valores.putAll(valores);
		c.chavePrimaria = chavePrimaria;
		return c;
	}

	/** References are read when asked and never kept, so there is nothing loaded to drop. */
	@Override
	public void clearReferences() {
	}

	@Override
	public void resolveProxies() {
	}

	@Override
	public void lock(String propertyName) {
	}

	@Override
	public void clean() {
		valores.clear();
	}

	@Override
	public boolean containsProperty(String name) {
		return nomeGuardado(name) != null || entidade.coluna(name) != null;
	}

	@Override
	public void copyPersistentPropertiesTo(DynamicVO other) {
		for (Map.Entry<String, Object> e : valores.entrySet()) {
			if (entidade.coluna(e.getKey()) != null) {
				other.setProperty(e.getKey(), e.getValue());
			}
		}
	}

	@Override
	public boolean dataEquals(Object otherData) {
		return otherData instanceof ObjetoValor && valores.equals(((ObjetoValor) otherData).valores);
	}

	@Override
	public boolean equals(DynamicVO vo) {
		DynamicVO outro = desembrulhar(vo);
		return outro instanceof ObjetoValor && ((ObjetoValor) outro).entidade == entidade && dataEquals(outro);
	}

	@Override
	public String getElementName() {
		return nomeElemento;
	}

	@Override
	public void setElementName(String name) {
		this.nomeElemento = name;
	}

	@Override
	public Object getPrimaryKey() {
		return chavePrimaria;
	}

	@Override
	public void setPrimaryKey(Object primaryKey) {
		this.chavePrimaria = primaryKey;
	}

	/** The key read off this object's key properties. */
	public EntityPrimaryKey chave() {
		Object[] v = new Object[entidade.getChave().size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = getProperty(entidade.getChave().get(i));
		}
		return new EntityPrimaryKey(v);
	}

	@Override
	public Object getUserObject() {
		return objetoUsuario;
	}

	@Override
	public void setUserObject(Object value) {
		this.objetoUsuario = value;
	}

	@Override
	public String getValueObjectID() {
		return entidade.getNome() + chave();
	}

	@Override
	public boolean isDeleted() {
		return excluido;
	}

	@Override
	public void setDeleted(boolean deletedStatus) {
		this.excluido = deletedStatus;
	}

	@Override
	public boolean isProxyProperty(String name) {
		return entidade.getReferencias().containsKey(name);
	}

	@Override
	public Iterator iterator() {
		return new ArrayList<>(valores.keySet()).iterator();
	}

	/** Any property may be set; only those that are columns are written. */
	@Override
	public void setAceptTransientProperties(boolean b) {
	}

	@Override
	public DynamicVO wrapInterface(Class c) {
		return (DynamicVO) Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, new Visao(this));
	}

	/** A view through another interface, on the same object. */
	private static class Visao implements InvocationHandler {
		private final ObjetoValor alvo;

		Visao(ObjetoValor alvo) {
			this.alvo = alvo;
		}

		@Override
		public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
			try {
				return m.invoke(alvo, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Override
	public String toString() {
		Map<String, Object> preenchidos = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : valores.entrySet()) {
			if (e.getValue() != null) {
				preenchidos.put(e.getKey(), e.getValue());
			}
		}
		return entidade.getNome() + preenchidos;
	}
}
