/*
 * Asks the ServicosNfeSP service to mark a note. imprimir loads the CabecalhoNota record and
 * rejects it with MGEModelException when it is not an NFe, when its operation type's NFE flag is
 * T, or when STATUSNFE is A. A note with STATUSNOTA L goes to marcarDanfeSeguranca and any other
 * note to marcarDanfeSegurancaConfirmando. Both calls take the current ServiceContext after
 * getContextRequest has put the note number in its request body.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSP;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPHome;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.jdom.Element;

public class ImpressaoDanfeSegurancaHelper
{
  /**
   * The service facade is looked up once when each helper is created, not on each call.
   */
  ServicosNfeSP servicosNfe = (ServicosNfeSP)ServiceUtils.getStatelessFacade("mge/com/ejb/session/ServicosNfeSP", ServicosNfeSPHome.class);
  
  public ImpressaoDanfeSegurancaHelper() throws Exception
  {
  }
  
  public void imprimir(BigDecimal nunota) throws Exception
  {
    EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
    DynamicVO cabVO = dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
    if (!ComercialUtils.ehNFE(cabVO)) {
      throw new MGEModelException("A nota selecionada não é NFE");
    }
    if ("T".equals(cabVO.asDymamicVO("TipoOperacao").asString("NFE"))) {
      throw new MGEModelException("A nota selecionada não é de terceiros");
    }
    if ("A".equals(cabVO.asString("STATUSNFE"))) {
      throw new MGEModelException("A nota selecionada já está aprovada");
    }
    if ("L".equals(cabVO.asString("STATUSNOTA"))) {
      imprimirSemConfirmacao(nunota);
    } else {
      imprimirConfirmando(nunota);
    }
  }
  
  public void imprimirSemConfirmacao(BigDecimal nunota)
    throws Exception
  {
    ServiceContext sctx = getContextRequest(nunota);
    
    this.servicosNfe.marcarDanfeSeguranca(sctx);
  }
  
  public void imprimirConfirmando(BigDecimal nunota)
    throws Exception
  {
    ServiceContext sctx = getContextRequest(nunota);
    
    this.servicosNfe.marcarDanfeSegurancaConfirmando(sctx);
  }
  
  /**
   * Replaces the request body of the shared current context, so any earlier body is gone; for
   * nunota 123 it becomes requestBody > notas > nunota with the text 123.
   */
  private ServiceContext getContextRequest(BigDecimal nunota)
  {
    ServiceContext sctx = ServiceContext.getCurrent();
    Element notasLote = new Element("notas");
    Element notaLote = new Element("nunota");
    notaLote.setText(String.valueOf(nunota));
    sctx.setRequestBody(new Element("requestBody"));
    sctx.getRequestBody().addContent(notasLote);
    notasLote.addContent(notaLote);
    
    return sctx;
  }
}
