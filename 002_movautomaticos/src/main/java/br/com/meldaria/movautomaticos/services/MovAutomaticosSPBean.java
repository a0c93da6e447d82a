/*
 * Session bean backing three service calls. findBuild reads a notesProcess XML element and hands
 * its attributes to AutomationsHelper. resolveEntity and importarArquivo read JSON bodies, open a
 * JapeSession and close it in finally. Both first validate the licence against the CGC of company
 * record 1. importarArquivo loads a target record and the line-procedure name from DynaformModify.
 * It then takes an uploaded file from the parent HTTP session and runs that procedure once per
 * line.
 */
package br.com.meldaria.movautomaticos.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;
import br.com.meldaria.movautomaticos.model.utils.AutomationsUtils;
import br.com.meldaria.movautomaticos.model.utils.LogUtils;
import br.com.meldaria.movautomaticos.model.utils.MovAutomaticosUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class MovAutomaticosSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Decoding charset for the uploaded file, resolved once for the class.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	protected SessionContext context;

	private static final Logger logger = new LogUtils(MovAutomaticosSPBean.class).getLogger();

	/**
	 * notesProcess is required, while its four attributes are read as plain strings. No response
	 * body is set, so all effects come from analizeBuild.
	 */
	public void findBuild(ServiceContext ctx) throws Exception {
		
		Element p = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notesProcess");
		
		String entityName =	XMLUtils.getAttributeAsString(p, "entityName");
		String queryPk =	XMLUtils.getAttributeAsString(p, "queryPk");
		String fieldKey = 	XMLUtils.getAttributeAsString(p, "fieldKey");
		String fieldValue = XMLUtils.getAttributeAsString(p, "fieldValue"); 
		
		AutomationsHelper automations = new AutomationsHelper(entityName, queryPk,"MA");
		automations.setFieldKey(fieldKey);
		automations.setValueKey(fieldValue);
		
		automations.analizeBuild();
				
	}
	
	
	/**
	 * The response is set only after validaLicenca returns. codigoIstancia is the key name as
	 * spelled in the request JSON.
	 */
	public void resolveEntity(ServiceContext ctx) throws Exception {
		
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		BigDecimal codigo =	JsonUtils.getBigDecimal(requestBody, "codigoIstancia");
		
		// Opened before any entity lookup and closed in finally, so the session is released even
		// when a lookup or the licence check throws.
		JapeSession.SessionHandle hnd = JapeSession.open();
		
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			DynamicVO instanciaVO = dwf.findEntityByPrimaryKeyAsVO("Instancia", codigo);
			
			DynamicVO empVO	= (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.ONE);		
			
			AutomationsUtils.validaLicenca(empVO.asString("CGC").toString());
			
			JsonObject response = new JsonObject();
			response.addProperty("descricao", instanciaVO.asString("NOMEINSTANCIA"));
			ctx.setJsonResponse(response);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The record is found from fieldKey and valueKey. That record's fieldKey value, the user ID
	 * and a one-based line number are then passed to the configured procedure for each file line.
	 */
	public void importarArquivo(ServiceContext ctx) throws Exception {
		
		JsonObject requestBody = ctx.getJsonRequestBody();

		String chaveArquivo 	= JsonUtils.getString(requestBody, "chaveArquivo");
		String resourceID 		= JsonUtils.getString(requestBody, "resourceID");
		String entityName		= JsonUtils.getString(requestBody, "entityName");
		String fieldKey 		= JsonUtils.getString(requestBody, "fieldKey");
		String valueKey 		= JsonUtils.getString(requestBody, "valueKey");
		
		BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		
		System.out.println("fieldKey: " + fieldKey );
		System.out.println("valueKeyString: " +  valueKey);  
		
		JapeSession.SessionHandle hnd = JapeSession.open();
		
		try {
			
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO empVO	= (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.ONE);		
			
			AutomationsUtils.validaLicenca(empVO.asString("CGC").toString());
			
			EntityDAO rootDAO = dwf.getDAOInstance(entityName);
							
			// The key is built from the single field name and its string value against the
			// entity's DAO before the record lookup.
			EntityPrimaryKey entityPrimarykey = MovAutomaticosUtils.buildEntityPrimaryKey(fieldKey, valueKey, rootDAO);
			
			PersistentLocalEntity persistent	= dwf.findEntityByPrimaryKey(entityName, entityPrimarykey);
			
			EntityVO rootEVO  = persistent.getValueObject();
			
			DynamicVO rootVO = (DynamicVO)rootEVO;
			
			// The configuration row is keyed by the resource ID together with the character 'U'.
			PersistentLocalEntity confPLE = dwf.findEntityByPrimaryKey("DynaformModify",new Object[]{resourceID, Character.valueOf( 'U' )});
			
			EntityVO confEVO = confPLE.getValueObject();
			DynamicVO confVO = (DynamicVO)confEVO;
			
			// getEmptyAsNull makes a blank procedure name fail the same way as a missing one,
			// before the file is touched.
			if(StringUtils.getEmptyAsNull(confVO.asString("PROCEDURELINHA")) == null ){
				throw new Exception("Necessário cadastrar a procedure Linha");
			}
			
			String stpLinha			= confVO.asString("PROCEDURELINHA");
			
			
			System.out.println("Imprime valor do campo from DynamicVO");
			System.out.println(rootVO.getProperty(fieldKey));
			
			// The upload is looked up in the parent session under chaveArquivo. If it is absent,
			// the method returns without a response, and the outer finally still closes the
			// JapeSession.
			HttpSession sessionpai = MGESession.getSessaoPai(ServiceContext.getCurrent().getHttpRequest().getSession());
			
			FileItem arquivo = (FileItem) sessionpai.getAttribute(chaveArquivo);
			
			if(arquivo == null){
				System.out.println("Erro arquivo não encontrado.");
				return;
			}
			
			JdbcWrapper jdbc = null;
			BufferedReader bufReader = null;
			int nroLinha = 1;
			
			try {
				
				// Every line is decoded as UTF-8
				bufReader = new BufferedReader(new InputStreamReader(arquivo.getInputStream(), UTF_8));
				
				String linha = bufReader.readLine();
				
				while (linha != null && !";;".equals(linha)) {
					
					// A wrapper is fetched on every iteration and passed to execProcLine with the
					// root record's fieldKey value, tying each line to that record.
					jdbc = dwf.getJdbcWrapper();
					MovAutomaticosUtils.execProcLine(stpLinha, linha, nroLinha, entityName, usuarioLogado, dwf, jdbc, fieldKey, rootVO.getProperty(fieldKey));
					System.out.print("executou linha");
					
					nroLinha++;
					linha = bufReader.readLine();
				}				
				
			} finally {
				
				// This runs in finally, so the wrapper and the reader are closed even when a
				// line's procedure throws.
				JdbcWrapper.closeSession(jdbc);
				  
				if (bufReader != null) {
					bufReader.close();
				}
			}
			
			// "ok" is returned only after every line up to the stop marker has been processed
			// without an exception.
			JsonObject response = new JsonObject();
			response.addProperty("ok", "ok");
			ctx.setJsonResponse(response);
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		MGEModelException.throwMe(e);
	}
	

	public void setupContext(ServiceContext ctx) throws Exception {

		SPBeanUtils.setupContext(ctx);

	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Kept so the container-supplied context is available to subclasses through the protected
	 * field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
