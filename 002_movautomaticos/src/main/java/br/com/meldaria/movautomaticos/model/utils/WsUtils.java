/*
 * Creates and confirms notes either inside the running service or through an authenticated
 * web-service call. includeWithWS turns a header and its items into XML. For any tipo other than
 * "AG" it hands the XML to the local CACSP bean through the current ServiceContext and returns
 * zero. For "AG" it posts the XML as a user record's credentials and reads the new key from the
 * response's pk element. confirmeWithWS sends a confirmation XML for a list of keys and returns
 * one on success. teveSucesso decides success for both remote calls from the response's status
 * attribute.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.centrais.cac.CACSP;
import br.com.meldaria.mgecomercial.model.centrais.cac.CACSPHome;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;

public class WsUtils {

	/**
	 * Chama o Service por "callmethod".
	 * 
	 * @param serviceName
	 * @param module
	 * @param notaElem
	 * @throws Exception
	 */
	public static void callWithContext(String serviceName, String module, Element notaElem) throws Exception {
		// Only CACSP.incluirNota is handled; any other service name throws.
		if ("CACSP.incluirNota".equals(serviceName)) {
			// Looks up the stateless bean and gives it the current ServiceContext, with the note
			// as the request body.
			CACSP cac = (CACSP) ServiceUtils.getStatelessFacade("mge/com/ejb/session/CACSP", CACSPHome.class);
			cac.incluirNota(buildNewElement(notaElem));
		} else {
			throw new Exception("Not implemented.");
		}
	}
	
	
	/**
	 * Chama o serviço via WS autenticado com o usuario padrao.
	 * @param serviceName
	 * @param module
	 * @param element
	 * @throws Exception
	 */
    public static Document callAutenticateWS(String serviceName, String module, Element element) throws Exception {
        // A null codUsu later selects the user with code zero.
        return callAutenticateWS(serviceName, module, element, null);
    }
	
	/**
	 * Reuses the current request's ServiceContext, so it only works while a service request is in
	 * progress. It empties the request and response bodies and moves notaElem into the request;
	 * detach removes the element from its previous parent.
	 */
	public static ServiceContext buildNewElement(Element notaElem){
		ServiceContext sctx = ServiceContext.getCurrent();
        Element requestBody = sctx.getRequestBody();
        Element responseBody = sctx.getBodyElement();
        requestBody.removeContent();
        responseBody.removeContent();
    	requestBody.addContent(notaElem.detach());
    	return sctx;
	}
	

    public static Document callAutenticateWS(String serviceName, String module, Element element, BigDecimal codUsu) throws Exception {               
		XMLOutputter outp = new XMLOutputter();
		
		// Turns the JDOM element into XML text for the string overload.
		String xml = outp.outputString(element);
		
		return callAutenticateWS(serviceName, module, xml, codUsu);
    }
    
    public static Document callAutenticateWS(String serviceName, String module, String xml, BigDecimal codUsu) throws Exception {
		// The base URL comes from a system parameter.
		String URL = (String) MGECoreParameter.getParameter("URLSANKHYAW");
	    DynamicVO usuVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu == null ? BigDecimal.ZERO : codUsu);
	    
		// The invoker is built from the URL and the user's NOMEUSU and INTERNO values.
		SWServiceInvoker si = new SWServiceInvoker(URL, usuVO.asString("NOMEUSU"), usuVO.asString("INTERNO"));
		si.setCriptedPass(Boolean.TRUE);
		
	    return si.call(serviceName, module, xml);  	            
    }
	
	/**
	 * Inclui a nota e retorna a chave.
	 * 
	 * @param cabVO
	 * @param itemCVO
	 * @param tipo
	 * @throws Exception
	 */
	public static BigDecimal includeWithWS(DynamicVO cabVO, Collection<DynamicVO> itemCVO, String tipo)
			throws Exception {
		// Stays zero on the local path, so the key is returned only for tipo "AG".
		BigDecimal nunota = BigDecimal.ZERO;
		Element notaE = XmlUtils.buildElementComplete(cabVO, itemCVO);
		
		// tipo must not be null, because equals is called on it.
		if (!tipo.equals("AG")) {
			WsUtils.callWithContext("CACSP.incluirNota", "mge", notaE);
		} else {
			// With no answer the call's own error goes on up.
			Document doc = WsUtils.callAutenticateWS("CACSP.incluirNota", "mgecom", notaE);
			// If the status shows failure, the whole response XML goes into the exception message.
			if (!teveSucesso(doc)) {
				throw new Exception("Erro ao processar inclus\u00E3o do Movimento: " + XmlUtils.toString(doc));
			}

			// The key is the text of the first child of the first pk element. A missing node or
			// text that is not a number becomes an exception that carries the response XML.
			try {
				nunota = BigDecimalUtil
						.valueOf(doc.getDocumentElement().getElementsByTagName("pk").item(0).getChildNodes().item(0).getTextContent());
			} catch (Exception e) {
				throw new Exception("Erro ao processar inclus\u00E3o Movimento: " + XmlUtils.toString(doc));
			}

		}
		return nunota;

	}

	/**
	 * Realiza a confirmacao da cabecalhonota via WS.
	 * 
	 * @param nunotas
	 * @throws Exception
	 */
	public static BigDecimal confirmeWithWS(ArrayList<BigDecimal> nunotas) throws Exception {

		Document doc = null;

		String xml = XmlUtils.buildXmlConfirmacao(nunotas);

		try {
			// The confirmation always runs as the user with code zero.
			doc = WsUtils.callAutenticateWS("ServicosNfeSP.confirmarNotas", "mgecom", xml, BigDecimal.ZERO);
		} catch (Exception e) {
			// Wraps the failure and keeps the original as the cause.
			throw new Exception("Erro ao realizar confirma\u00E7\u00E3o por WS: " + e.getMessage(), e);
		}
		if (!teveSucesso(doc)) {
			throw new Exception("Erro ao realizar confirma\u00E7\u00E3o por WS: " + XmlUtils.toString(doc));
		}

		// Success always gives one; any failure arrives as an exception.
		return BigDecimal.ONE;
	}
	
	/** Status 1 or above is success; 0 is an error answer. */
	private static boolean teveSucesso(Document doc) {
		// A missing or unreadable status that valueOf turns into null counts as zero, which means
		// failure.
		return BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(doc.getDocumentElement().getAttribute("status"))).compareTo(BigDecimal.ONE) >= 0;
	}

	public static BigDecimal confirmeWithWS(BigDecimal nunota) throws Exception{
		// Wraps the single key in a one-element list for the list overload.
		ArrayList<BigDecimal> notas = new ArrayList<BigDecimal>();
		notas.add(nunota);
		return confirmeWithWS(notas);
	}

}
