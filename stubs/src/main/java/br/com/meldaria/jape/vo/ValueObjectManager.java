package br.com.meldaria.jape.vo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/** Stand-in of the ERP host (not the host's own code): value objects as XML elements. */
public class ValueObjectManager {

	private static final ValueObjectManager INSTANCIA = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return INSTANCIA;
	}

	/**
	 * An element named nome with a child per property holding its text; only the listed fields
	 * (comma separated) when campos is given, and null values only when comNulos.
	 */
	public Element buildElementFromValueObject(DynamicVO vo, boolean comNulos, String nome, String campos) {
		List<String> lista = campos == null ? null : Arrays.asList(campos.split(","));
		Element e = new Element(nome);
		for (Iterator<?> it = vo.iterator(); it.hasNext();) {
			String prop = (String) it.next();
			Object v = vo.getProperty(prop);
			if ((lista == null || lista.contains(prop)) && (v != null || comNulos)) {
				Element filho = new Element(prop);
				filho.setText(v == null ? "" : v.toString());
				e.addContent(filho);
			}
		}
		return e;
	}
}
