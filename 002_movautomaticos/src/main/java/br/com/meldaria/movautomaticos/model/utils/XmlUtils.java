/*
 * Builds XML request bodies for confirming and invoicing notes identified by their nunota numbers,
 * using JDOM elements serialized with a default XMLOutputter. The single-number confirmation
 * overload wraps its argument in a one-element list and delegates to the list version, so both
 * produce the same layout. The invoicing builder takes its date from getDate. The remaining
 * helpers turn a W3C DOM document into text and join a header element with its item elements
 * through NotaHelper.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;

public class XmlUtils {

	/**
	 * Adds one nunota child per list entry, in list order, between the fixed flag attributes and
	 * the txProperties block. Both props in that block carry the value "false". An empty list
	 * yields a nota with only txProperties, and a null list throws NullPointerException at the
	 * loop.
	 */
	public static String buildXmlConfirmacao(ArrayList<BigDecimal> nunotas) {
		
		org.jdom.Element notaE = new org.jdom.Element("nota");
		notaE.setAttribute("confirmacaoPortal", "true");
		notaE.setAttribute("aprovarNFeNFSe", "true");
		notaE.setAttribute("compensarNotaAutomaticamente", "false");
		notaE.setAttribute("confirmacaoCentralNota", "true");
		notaE.setAttribute("pedidoWeb", "false");
		notaE.setAttribute("atualizaPrecoItemPedCompra", "false");
		notaE.setAttribute("ownerServiceCall","SelecaoDocumentoNewLayout13");
		
		for(BigDecimal nunota: nunotas) {
			org.jdom.Element nunotE = new org.jdom.Element("nunota");
			// A null entry is written as "0" so that every list position still produces an
			// element.
			nunotE.addContent( nunota == null ? "0" : nunota.toString() );
			notaE.addContent(nunotE);
		}
		
		org.jdom.Element txPropertiesE = new org.jdom.Element("txProperties");
		
		org.jdom.Element propCompensaE = new org.jdom.Element("prop");
		propCompensaE.setAttribute("name", "central.notas.pode.compensar");
		propCompensaE.setAttribute("value", "false");
		txPropertiesE.addContent(propCompensaE);
		
		org.jdom.Element propDtServE = new org.jdom.Element("prop");
		propDtServE.setAttribute("name", "br.com.utiliza.dtneg.servidor");
		propDtServE.setAttribute("value", "false");
		txPropertiesE.addContent(propDtServE);
		
		notaE.addContent(txPropertiesE);
		
		return new XMLOutputter().outputString(notaE);
	}
		
	/**
	 * codTipOper must be non-null because toString is called on it directly. The nunota children
	 * follow notasComMoeda, so the list entries always appear after that element in the output.
	 */
	public static String buildXmlFaturamento( ArrayList<BigDecimal> nunotas, BigDecimal codTipOper, String serie ) {
		
		org.jdom.Element notaE = new org.jdom.Element("nota");
		notaE.setAttribute("codTipOper", codTipOper.toString());
		// The date is the current day as two-digit day, two-digit month and four-digit year,
		// separated by slashes.
		notaE.setAttribute("dtFaturamento", getDate());
		notaE.setAttribute("serie", serie);
		notaE.setAttribute("dtSaida", "");
		notaE.setAttribute("hrSaida", "");
		notaE.setAttribute("hrSaida", "");
		notaE.setAttribute("tipoFaturamento", "FaturamentoNormal");
		notaE.setAttribute("codLocalDestino", "");
		notaE.setAttribute("dataValidada", "true");
		notaE.setAttribute("faturarTodosItens", "true");
		notaE.setAttribute("umaNotaParaCada", "false");
		notaE.setAttribute("ownerServiceCall", "FaturamentoPopup1346");
		notaE.setAttribute("ehWizardFaturamento", "true");
		notaE.setAttribute("ehPedidoWeb", "false");
		
		org.jdom.Element notasComMoedaE = new org.jdom.Element("notasComMoeda");
		notasComMoedaE.setAttribute("valorMoeda", "undefined");
		notaE.addContent( notasComMoedaE );
		
		// Null entries become "0", as in the confirmation builder.
		for(BigDecimal nunota: nunotas) {
			org.jdom.Element nunotE = new org.jdom.Element("nunota");
			nunotE.addContent( nunota == null ? "0" : nunota.toString() );
			notaE.addContent(nunotE);
		}
		
		return new XMLOutputter().outputString(notaE);
	}
	
	/**
	 * Unlike the single-argument list overload, this one writes uppercase NUNOTA tags, sets fewer
	 * flags and adds no txProperties block.
	 */
	public static String buildXmlConfirmacao(ArrayList<BigDecimal> nunotas, Boolean multiplasnotas) {
		
		org.jdom.Element notaE = new org.jdom.Element("nota");
		notaE.setAttribute("confirmacaoCentralNota", "true");
		notaE.setAttribute("ehPedidoWeb", "false");
		notaE.setAttribute("atualizaPrecoItemPedCompra", "false");
		notaE.setAttribute("ownerServiceCall", "CentralNotas");
		
		for(BigDecimal nunota: nunotas) {
			org.jdom.Element nunotE = new org.jdom.Element("NUNOTA");
			nunotE.addContent(nunota == null ? "0" : nunota.toString());
			notaE.addContent(nunotE);
		}
		
		return new XMLOutputter().outputString(notaE);
	}
	
	/**
	 * Output is identical to the list overload given one entry; a null argument produces a single
	 * nunota element containing "0".
	 */
	public static String buildXmlConfirmacao(BigDecimal nunota) {
		ArrayList<BigDecimal> notas= new ArrayList<>();
		notas.add(nunota);
		return buildXmlConfirmacao(notas);	
	}
	
	/**
	 * newTransformer() with no stylesheet performs an identity copy, so the returned string is the
	 * document as-is, including the XML declaration the transformer adds by default.
	 */
	public static String toString(Document newDoc) throws Exception{
		DOMSource domSource = new DOMSource(newDoc);
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
				
		StringWriter sw = new StringWriter();    
		StreamResult sr = new StreamResult(sw);    
		transformer.transform(domSource, sr); 	
		
		return sw.toString();	
	}
	
	/**
	 * The item elements are appended as content after whatever the header builder already placed
	 * in the nota element.
	 */
	public static Element buildElementComplete(DynamicVO cabVO, Collection<DynamicVO> itemCVO) throws Exception{
		Element notaElem = NotaHelper.buildElementNota(cabVO);		
		notaElem.addContent(NotaHelper.buildElementItens(itemCVO, null, true));
		return notaElem;	
	}
	
	/**
	 * A new SimpleDateFormat is created per call because that class is not thread-safe, so a
	 * shared static instance could corrupt output under concurrent use. It formats in the JVM
	 * default time zone.
	 */
	private static String getDate() {

		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
}
