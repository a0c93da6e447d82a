/*
 * Queries the tax authority's web services for the status of an NF-e or CT-e access key and for a
 * partner's registration situation, and registers MD-e manifestation events. A key query picks
 * NF-e or CT-e from the model digits in the key. It builds a consSit XML request, sends it through
 * SanNFe with the state taken from the key's IBGE code and the CNPJ of the configured certificate
 * company, and wraps cStat and xMotivo in RetornoConsultaSefaz. A partner check reuses the
 * SITCADSEFAZ/DHCADSEFAZ stored on the partner until a configured number of days passes; otherwise
 * it queries, persists the result and may start a background refresh of the partner's data.
 * Service failures become client events on the current ServiceContext rather than exceptions,
 * except a partner situation of zero, which raises PartnerNotAuthorizedException.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;

public class SefazHelper
{
	private static final Logger logger = new LogUtils(SefazHelper.class).getLogger();

	/**
	 * Registers an MD-e event for the stored document's key under its company (CODEMP). The result
	 * is the message from registration, or the exception's message if registration fails, prefixed
	 * with the key when non-empty.
	 */
	public static String manifestarNotaMDe(DynamicVO xmlVO, String evento, String justificativa)
	{
		String msg = null;

		try
		{
			ServicosMDeHelper helperMDe = new ServicosMDeHelper(JapeSession.getCurrentSession().getTopMostHandle(), 0, 1);
			msg = helperMDe.registrarManifestacao(xmlVO.asBigDecimal("CODEMP"), xmlVO.asString("CHAVEACESSO"), evento, null);
		}
		catch (Exception e)
		{
			// A failure is reported through the returned text instead of being rethrown, so
			// callers must inspect the message.
			msg = e.getMessage();
			logger.info("[ID=" + xmlVO.asBigDecimal("NUARQUIVO") + "] Erro ao manifestar no MD-e com o evento " + evento + ": " + msg);
		}

		// Null or empty messages are returned as they are; a message "X" for key K becomes "Chave:
		// K - X".
		if (StringUtils.getEmptyAsNull(msg) != null)
		{
			msg = "Chave: " + xmlVO.asString("CHAVEACESSO") + " - " + msg;
		}
		
		logger.info("[ID=" + xmlVO.asBigDecimal("NUARQUIVO") + "] Manifestando no MD-e com o evento " + evento + ": " + msg);

		return msg;
	}

	/***
	 * Valida a situação da consulta da chave de acesso na SEFAZ
	 * 
	 * @param chaveAcesso
	 *            chave de acesso da Nota
	 */
	public static RetornoConsultaSefaz consultarDocumentoEletronico(String chaveAcesso) throws Exception
	{
		// Characters 20-21 of the access key hold the document model: "55" routes to NF-e and "57"
		// to CT-e. A key shorter than 22 characters throws StringIndexOutOfBoundsException here.
		String modeloDocumento = chaveAcesso.substring(20, 22);

		// When this parameter disables key checks the method returns null without contacting the
		// service, and the query methods also return null on failure, so null means no result was
		// obtained.
		boolean consultaSefaz = MGEParameters.asBoolean("mge.portaria", "br.com.meldaria.mgeportaria.parametro.tpoconschvsefaz");

		if (consultaSefaz)
		{
			if ("55".equals(modeloDocumento))
			{
				return consultarNFe(chaveAcesso);
			}
			else if ("57".equals(modeloDocumento))
			{
				return consultarCTe(chaveAcesso);
			}
			else
			{
				// An unknown model is rejected with an exception, unlike service failures, which
				// only yield null.
				throw new MGEModelException("Modelo de documento inv\u00e1lido.(" + modeloDocumento + ")");
			}
		}
		else
		{
			return null;
		}
	}

	/***
	 * Valida a situação da consulta da chave na NF da SEFAZ. Retorna nulo em caso de erro na consulta
	 * 
	 * @param chaveAcesso
	 *            chave de acesso da Nota
	 */
	private static RetornoConsultaSefaz consultarNFe(String chaveAcesso) throws Exception
	{
		// Every failure inside the try, including the company and UF lookups, is reported as a
		// note-unavailable client event and turns into a null return.
		logger.info("[ID=" + chaveAcesso + "] Inciando consulta de chave NF-e");
		try
		{

			// The CNPJ sent is the one of the company configured for the digital certificate, not
			// the company on the document.
			BigDecimal codemp = getEmpresaConsulta();
			WrapperVO empresaVO = EntityFacadeW.getNew().findEntityByPrimaryKey("Empresa", codemp);

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consSitNFe versao=\"4.00\" xmlns=\"" + Constants.NAMESPACE.getURI() + "\">");
			// tpAmb 1 selects the production environment, matching "tipoAmbiente" in the
			// parameters below.
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			xml.append("<chNFe>").append(chaveAcesso).append("</chNFe>");
			xml.append("</consSitNFe>");

			XMLUtils.buildDocumentFromString(xml.toString());

			// The first two digits of the key are the IBGE code of the issuing state; a key
			// starting "35" gives 35, which getUfByCodigoIBGE turns into the UF abbreviation sent
			// as "uf".
			BigDecimal codUf = new BigDecimal(chaveAcesso.substring(0, 2));
			// Busca a UF pelo código IBGE contido na chave
			WrapperVO ufVO = getUfByCodigoIBGE(codUf);

			// Instancia serviço de consulta
			SanNFe sannfe = SanNFe.getInstance();
			Map<String, String> param = new HashMap<String, String>();
			param.put("uf", ufVO.asString("UF"));
			param.put("tipoAmbiente", "1");
			param.put("cnpj", empresaVO.asString("CGC"));
			param.put("opcaoEnvio", "1");
			param.put("versao", "4.00");

			NFeServiceReturn retornoSefaz = sannfe.nfeConsultaNF(XMLUtils.buildDocumentFromString(xml.toString()), param);
			RetornoConsultaSefaz retorno = new RetornoConsultaSefaz();
			Element retornoSefazElement = retornoSefaz.getElement();

			// cStat and xMotivo are looked up with the prefix of the response's own namespace, so
			// the lookup follows whatever namespace the service answers in.
			Namespace nm = retornoSefazElement.getNamespace();

			// Captura o status da nota fiscal
			Element cStat = XMLUtils.getRequiredChild(retornoSefazElement, "cStat", nm.getPrefix());

			// Captura o motivo da situação
			Element xMotivo = XMLUtils.getRequiredChild(retornoSefazElement, "xMotivo", nm.getPrefix());

			retorno.setMotivo(xMotivo.getText());
			retorno.setStatus(cStat.getText());
			// Status 656 still yields a result, and isAutorizado accepts it, but the
			// unavailability event is raised as well.
			if ("656".equals(retorno.getStatus()))
			{
				addClientEventNotaSefazIndisp(chaveAcesso, null);
			}

			retorno.setChaveAcesso(chaveAcesso);

			logger.info("[ID=" + chaveAcesso + "] Finalizando consulta de chave NF-e");
			return retorno;
		}
		catch (Exception e)
		{
			// The exception's message goes into the client event; the caller only sees null.
			addClientEventNotaSefazIndisp(chaveAcesso, e);
			return null;
		}
	}

	/***
	 * Valida a situação da consulta da chave de acesso de CT-e na SEFAZ
	 * 
	 * @param chaveAcesso
	 *            chave de acesso da Nota
	 */
	private static RetornoConsultaSefaz consultarCTe(String chaveAcesso) throws Exception
	{
		// Same flow as consultarNFe, but with consSitCTe version 3.00, the CT-e namespace and
		// cteConsultaCT.
		logger.info("[ID=" + chaveAcesso + "] Iniciando consulta de chave NF-e");
		try
		{
			BigDecimal codemp = getEmpresaConsulta();
			WrapperVO empresaVO = EntityFacadeW.getNew().findEntityByPrimaryKey("Empresa", codemp);

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consSitCTe versao=\"3.00\" xmlns=\"" + Constants.NAMESPACE_CTE.getURI() + "\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			xml.append("<chCTe>").append(chaveAcesso).append("</chCTe>");
			xml.append("</consSitCTe>");

			XMLUtils.buildDocumentFromString(xml.toString());

			BigDecimal codUf = new BigDecimal(chaveAcesso.substring(0, 2));
			// Busca a UF pelo código IBGE contido na chave
			WrapperVO ufVO = getUfByCodigoIBGE(codUf);

			// Instancia serviço de consulta
			SanNFe sannfe = SanNFe.getInstance();
			Map<String, String> param = new HashMap<String, String>();
			param.put("uf", ufVO.asString("UF"));
			param.put("tipoAmbiente", "1");
			param.put("cnpj", empresaVO.asString("CGC"));
			param.put("opcaoEnvio", "1");
			param.put("versao", "3.00");

			NFeServiceReturn retornoSefaz = sannfe.cteConsultaCT(XMLUtils.buildDocumentFromString(xml.toString()), param);
			RetornoConsultaSefaz retorno = new RetornoConsultaSefaz();
			Element retornoSefazElement = retornoSefaz.getElement();

			Namespace nm = retornoSefazElement.getNamespace();

			// Captura o status da nota fiscal
			Element cStat = XMLUtils.getRequiredChild(retornoSefazElement, "cStat", nm.getPrefix());

			// Captura o motivo da situação
			Element xMotivo = XMLUtils.getRequiredChild(retornoSefazElement, "xMotivo", nm.getPrefix());

			retorno.setMotivo(xMotivo.getText());
			retorno.setStatus(cStat.getText());
			// Same 656 handling as for NF-e.
			if ("656".equals(retorno.getStatus()))
			{
				addClientEventNotaSefazIndisp(chaveAcesso, null);
			}
			retorno.setChaveAcesso(chaveAcesso);

			logger.info("[ID=" + chaveAcesso + "] Finalizando consulta de chave CT-e");
			return retorno;

		}
		catch (Exception ex)
		{
			addClientEventNotaSefazIndisp(chaveAcesso, ex);
			return null;
		}
	}

	/**
	 * Holds the key, status code and reason text of one key query, as filled in by consultarNFe or
	 * consultarCTe.
	 */
	public static class RetornoConsultaSefaz
	{

		private String status;
		private String motivo;
		private String chaveAcesso;

		/**
		 * Authorized only for status "100" or "656"; a null status is compared as an empty string,
		 * so it counts as not authorized.
		 */
		public Boolean isAutorizado()
		{
			return ((StringUtils.getNullAsEmpty(status).equals("100"))
					|| (StringUtils.getNullAsEmpty(status).equals("656")));
		}

		public String getStatus()
		{
			return status;
		}

		public void setStatus(String status)
		{
			this.status = status;
		}

		public String getMotivo()
		{
			return motivo;
		}

		public void setMotivo(String motivo)
		{
			this.motivo = motivo;
		}

		public String getChaveAcesso()
		{
			return chaveAcesso;
		}

		public void setChaveAcesso(String chaveAcesso)
		{
			this.chaveAcesso = chaveAcesso;
		}

		/**
		 * Throws whatever the status holds; the exception type is private, so callers can only
		 * catch it as Exception.
		 */
		public void throwSefazException() throws Exception
		{
			throw new SefazNotAuthorizedException();
		}

		@Override
		public String toString()
		{
			String retorno = "\n-------------------------------------------------------------------";
			retorno += "\n[CONSULTA SEFAZ] Chave de Acesso: " + this.chaveAcesso;
			retorno += "\n[CONSULTA SEFAZ] Status: " + this.status;
			retorno += "\n[CONSULTA SEFAZ] Motivo: " + this.motivo;
			retorno += "\n";
			return retorno;
		}

		private class SefazNotAuthorizedException extends Exception
		{
			private static final long serialVersionUID = 1L;

			public SefazNotAuthorizedException()
			{
			}
		}
	}

	/**
	 * Runs the check in the caller's transaction when one is open. Otherwise it opens a session
	 * and runs the check in a new transaction, and closes the session in finally, so a
	 * PartnerNotAuthorizedException still propagates after cleanup.
	 */
	public static void validarSituacaoParceiroSefaz(final BigDecimal codParc) throws Exception
	{
		if (JapeSession.getCurrentSession().hasTransaction())
		{
			doValidarSituacaoParceiroSefaz(codParc);
		}
		else
		{
			JapeSession.SessionHandle hnd = null;

			try
			{
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock()
				{
					public void doWithTx() throws Exception
					{
						doValidarSituacaoParceiroSefaz(codParc);
					}
				});
			}
			finally
			{
				JapeSession.close(hnd);
			}
		}
	}

	private static void doValidarSituacaoParceiroSefaz(BigDecimal codParc) throws Exception
	{
		boolean consultaSefaz = MGEParameters.asBoolean("mge.portaria", "br.com.meldaria.mgeportaria.parametro.tpoconsparsefaz");

		if (consultaSefaz)
		{
			logger.info("[ID=" + codParc + "] Iniciando consulta de parceiro");
			EntityFacadeW dwf = EntityFacadeW.getNew();
			WrapperVO parceiroVO = dwf.findEntityByPrimaryKey("Parceiro", codParc);
			// Number of days a stored situation stays valid before a new query is made.
			BigDecimal qtdDiasSefaz = (BigDecimal) MGECoreParameter.getParameter("mge.core", "qtd.dias.realizar.nova.consulta.sefaz");

			if (parceiroVO.asTimestamp("DHCADSEFAZ") != null)
			{
				// Expiry is the stored date with its time cleared plus qtdDiasSefaz days: a result
				// stored at 14:30 on day D with 30 days expires at midnight starting day D+30.
				Timestamp dhCadSefaz = TimeUtils.clearTime(parceiroVO.asTimestamp("DHCADSEFAZ"));
				Timestamp dhExpiraSefaz = new Timestamp(TimeUtils.add(dhCadSefaz.getTime(), qtdDiasSefaz.intValue(), Calendar.DAY_OF_MONTH));

				// Inside the window a stored situation of zero rejects the partner without a
				// query, any other stored value passes, and a missing value forces a fresh query.
				if (TimeUtils.getNow().compareTo(dhExpiraSefaz) <= 0)
				{
					BigDecimal sitCad = parceiroVO.asBigDecimal("SITCADSEFAZ");
					if (sitCad != null)
					{
						if (BigDecimal.ZERO.compareTo(sitCad) == 0)
						{
							throw new PartnerNotAuthorizedException(codParc, parceiroVO.asString("NOMEPARC"));
						}
					}
					else
					{
						buscarSituacaoParceiroSefaz(codParc);
					}
				}
				else
				{
					buscarSituacaoParceiroSefaz(codParc);
				}
			}
			else
			{
				buscarSituacaoParceiroSefaz(codParc);
			}
			logger.info("[ID=" + codParc + "] Finalizando consulta de parceiro");
		}
	}

	private static void buscarSituacaoParceiroSefaz(BigDecimal codParc) throws Exception
	{
		// Resolved outside the try, so a missing certificate company propagates as an exception
		// instead of becoming a client event.
		BigDecimal codEmp = getEmpresaConsulta();

		try
		{
			// Busca a situação do cadastro na sefaz
			CACHelper helper = new CACHelper();
			Element situacaoSefaz = helper.verificaSituacaoCadastroSefaz(codParc, codEmp, false, true);
			BigDecimal situacao = XMLUtils.getAttributeAsBigDecimal(situacaoSefaz, "situacao");
			String motivo = XMLUtils.getAttributeAsString(situacaoSefaz, "motivo");
			String status = XMLUtils.getAttributeAsString(situacaoSefaz, "status");

			logger.info("[ID=" + codParc + "] Iniciando grava\u00c3\u00a7\u00c3\u00a3o de dados de autoriza\u00c3\u00a7\u00c3\u00a3o da consulta de parceiro");
			// Salva a situação do parceiro
			WrapperVO parceiroVO = EntityFacadeW.getNew().findEntityByPrimaryKey("Parceiro", codParc);
			// The result is persisted before it is checked. A zero situation is therefore cached
			// and rejects later calls inside the window without a query, while a stored null makes
			// the next call query again.
			parceiroVO.setProperty("SITCADSEFAZ", situacao);
			parceiroVO.setProperty("DHCADSEFAZ", TimeUtils.getNow());
			parceiroVO.persist();
			logger.info("[ID=" + codParc + "] Finalizando grava\u00c3\u00a7\u00c3\u00a3o de dados de autoriza\u00c3\u00a7\u00c3\u00a3o da consulta de parceiro");

			if (situacao != null)
			{

				// Valida a situação no estado
				if (BigDecimal.ZERO.compareTo(situacao) == 0)
				{
					throw new PartnerNotAuthorizedException(codParc, parceiroVO.asString("NOMEPARC"));
				}
			}
			else
			{
				// With no situation returned, the status and motive are reported as an
				// unavailability event and the partner is not rejected.
				addClientEventParceiroSefazIndisp(codParc, new MGEModelException(status + " - " + motivo));
			}
			// Reached only when nothing was thrown above, so a rejected partner never gets the
			// background refresh.
			boolean atualizaCadastroSefaz = MGEParameters.asBoolean("mge.portaria", "br.com.meldaria.mgeportaria.parametro.tpoatlcadsefaz");
			if(atualizaCadastroSefaz)
				startAssyncUpdate(codParc);
		}
		catch (Exception e)
		{
			// Only a rejection escapes; any other error, including a failed persist, becomes a
			// client event and the partner passes.
			if (e instanceof PartnerNotAuthorizedException)
			{
				throw e;
			}
			else
			{
				addClientEventParceiroSefazIndisp(codParc, e);
			}
		}
	}

	private static void addClientEventParceiroSefazIndisp(BigDecimal codParc, Exception ex) throws Exception
	{
		// Without a current context nothing is reported. With one, only the first event per client
		// id is kept, so later failures in the same request are dropped.
		ServiceContext ctx = ServiceContext.getCurrent();
		String clientId = "MGEPortaria.sefaz.indisponivel.parceiro";
		if (ctx != null && !ctx.hasClientEvent(clientId))
		{
			Element sefazElem = new Element("sefaz");
			sefazElem.setAttribute("codparc", codParc.toString());
			if (ex != null)
			{
				sefazElem.setAttribute("errorMessage", StringUtils.getNullAsEmpty(ex.getMessage()));
			}
			ctx.addClientEvent(clientId, sefazElem);
		}
	}

	private static void addClientEventNotaSefazIndisp(String chaveAcesso, Exception ex) throws Exception
	{
		// Same one-event-per-context behaviour as for partners, keyed by the note's access key.
		ServiceContext ctx = ServiceContext.getCurrent();
		String clientId = "MGEPortaria.sefaz.indisponivel.nota";
		if (ctx != null && !ctx.hasClientEvent(clientId))
		{
			Element sefazElem = new Element("sefaz");
			sefazElem.setAttribute("chaveAcesso", chaveAcesso);
			if (ex != null)
			{
				sefazElem.setAttribute("errorMessage", StringUtils.getNullAsEmpty(ex.getMessage()));
			}
			ctx.addClientEvent(clientId, sefazElem);
		}
	}

	/**
	 * Thrown when a partner's situation is zero; buscarSituacaoParceiroSefaz rethrows it past its
	 * own error handling.
	 */
	public static class PartnerNotAuthorizedException extends Exception
	{

		private static final long serialVersionUID = 1L;

		public PartnerNotAuthorizedException(BigDecimal codParc, String nomeparc)
		{
		}

	}

	private static void startAssyncUpdate(BigDecimal codParc) throws Exception
	{
		// Authentication and service context are captured here because the new thread does not
		// inherit the caller's thread-bound state.
		final AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		final ServiceContext currentContext = ServiceContext.getCurrent();

		Thread task = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// An interrupt during the first sleep leads to a second 10-second sleep before
					// the update runs.
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					// Dá tempo da transação ser comitada, pois estaremos fora da transação
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						// Não faz nada
					}
				}

				JapeSession.SessionHandle hnd = null;

				try
				{
					// The work runs in a fresh low-priority session, with a new ServiceContext
					// carrying the captured authentication and temp folder.
					hnd = JapeSession.open();
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					JapeContext.setup(auth);

					auth.makeCurrent();
					ServiceContext ctx = new ServiceContext(null);
					ctx.setRequestBody(new Element("requestBody"));
					ctx.setAutentication(currentContext == null ? auth : currentContext.getAutentication());
					ctx.setTempFolder(currentContext == null ? null : currentContext.getTempFolder());
					ctx.makeCurrent();

					hnd.execWithTX(new JapeSession.TXBlock()
					{
						public void doWithTx() throws Exception
						{
							logger.info("[ID=" + codParc + "] Iniciando grava\u00c3\u00a3\u00c3\u00a3o de dados de cadastrais da consulta de parceiro");
							// Re-imports the partner's registration data with SEFAZ as the source,
							// in its own transaction.
							new ImportadorDadosParceiro().atualizarDadosParceiro(EntityFacadeFactory.getDWFFacade(), codParc, ImportadorDadosParceiro.FonteDados.SEFAZ);
							logger.info("[ID=" + codParc + "] Finnalizando grava\u00c3\u00a3\u00c3\u00a3o de dados de cadastrais da consulta de parceiro");
						}
					});

				}
				catch (Throwable e)
				{
					// Errors stay in this thread and are only printed; the caller that started the
					// update never sees them.
					e.printStackTrace();
				}
				finally
				{
					JapeSession.close(hnd);
				}
			}

		}, "AssyncUpdateAddressPartner" + codParc);
		task.start();
	}

	/***
	 * Consulta a UF ref. ao código IBGE
	 * 
	 * @param codUf
	 *            Código IBGE da UF
	 */
	private static WrapperVO getUfByCodigoIBGE(BigDecimal codUf) throws Exception
	{
		EntityFacadeW dwf = EntityFacadeW.getNew();
		FinderWrapper finderUFIBGE = new FinderWrapper("UnidadeFederativa", "this.CODIBGE = ? ", codUf);
		Collection<WrapperVO> ufsColl = dwf.findByDynamicFinder(finderUFIBGE);

		// Exactly one UF must match the IBGE code. Zero or several matches throw
		// MGEModelException, which the key queries turn into a null return.
		if (ufsColl.size() > 1)
		{
			throw new MGEModelException("Mais de uma Unidade Federativa encontrada para o codigo IBGE " + codUf);
		}
		else if (ufsColl.isEmpty())
		{
			throw new MGEModelException("Nenhuma Unidade Federativa encontrada para o codigo IBGE " + codUf);
		}

		return ufsColl.iterator().next();
	}

	private static BigDecimal getEmpresaConsulta() throws Exception
	{
		BigDecimal codEmp = new BigDecimal(MGECoreParameter.getParameterAsInt("empresa.padrao.utilizacao.certificado.digital"));

		// A value of 0 is taken as unset and raises an exception. Key queries end with null in
		// that case, while partner checks propagate it.
		if (codEmp.intValue() == 0)
		{
			throw new Exception(
					"Nenhuma empresa padr\u00c3\u00a3o para utiliza\u00c3\u00a3\u00c3\u00a3o de certificado digital foi cadastrada no par\u00c3\u00a3metro \"EMPPADCERTDIG\".");
		}

		return codEmp;
	}

}
