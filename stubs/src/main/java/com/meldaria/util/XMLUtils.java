package com.meldaria.util;

import org.jdom.Element;

/** Stand-in of the ERP host's XML utility (not the host's own code): only what the plug-in calls. */
public class XMLUtils {

	/** The named child; its absence is an error. */
	public static Element getRequiredChild(Element pai, String nome) throws Exception {
		Element filho = pai == null ? null : pai.getChild(nome);
		if (filho == null) {
			throw new Exception("Elemento '" + nome + "' obrigatório não informado.");
		}
		return filho;
	}

	public static String getAttributeAsString(Element e, String nome) {
		return e.getAttributeValue(nome);
	}

	public static void addAttributeElement(Element e, String nome, String valor) {
		e.setAttribute(nome, valor);
	}

	/** Adds a child element holding the value's text. */
	public static void addContentElement(Element e, String nome, Object valor) {
		Element filho = new Element(nome);
		filho.setText(valor == null ? "" : String.valueOf(valor));
		e.addContent(filho);
	}
}
