/*
 * Confirms invoice headers (entity CabecalhoNota, table TGFCAB) and, for NF-e notes, generates a
 * lot or fetches authorization until STATUSNFE reaches an approved code. confirmarNotas walks
 * notes in order through isConfirmada, confirmar, isAprovada and gerarLote, and records each
 * outcome in a NotaConfirmada. Each check looks the header up again through a new EntityFacadeW,
 * so the class keeps no state besides its logger. It also builds XML elements of a header and its
 * items, reverses a confirmation with a direct UPDATE, and calls two stored procedures with flag
 * values.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSP;
import br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPHome;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.model.helper.NotaConfirmada;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class NotaHelper {
	
	private static final Logger logger = new LogUtils(NotaHelper.class).getLogger();
	
	/**
     * Confirma uma lista de notas
     * 
     * @param notasColl notas(TGFCAB) a confirmar, com o callback executado após cada uma
     * 
     * @return List<NotaConfirmada> Informa status das notas confirmadas
     *   status:
     *      A já estava confirmada
     *      C confirmada
     *      F nota não confirmada
     *  Se a nota confirmada não estiver aprovada, é chamado o gerarLote; caso a nota
     *  fique aprovada ela é marcada como "aprovada", caso contrário "não aprovada"
     * 									
     * @throws Exception
     */
	public static List<NotaConfirmada> confirmarNotas(LinkedHashMap<BigDecimal, IConfirmaNotaCallback> notasColl) throws Exception {
		List<NotaConfirmada> notas = new ArrayList<>();
		// The LinkedHashMap keeps insertion order, so notes are processed and callbacks run in
		// that order; a null key is skipped and adds no result entry.
		for (Map.Entry<BigDecimal, IConfirmaNotaCallback> notaEntry : notasColl.entrySet()) {
			BigDecimal nuNota = notaEntry.getKey();
			if (nuNota != null) {
				IConfirmaNotaCallback callback = notaEntry.getValue();
				NotaConfirmada nota = new NotaConfirmada();
				nota.setNuNota(nuNota);
				if(isConfirmada(nuNota)) {
					nota.setStatus("A");
				} else {
					// The status is read again after confirmar. A note still not "L" gets "F" and
					// is added without an approval check, and its callback does not run.
					confirmar(nuNota);
					if(!isConfirmada(nuNota)) {
						nota.setStatus("F");
						notas.add(nota);
						continue;
					}
					nota.setStatus("C");							
				}
				// Reached for both "A" and "C". gerarLote can throw MGEModelException, which ends
				// the loop and discards the list built so far.
				if(isAprovada(nuNota)) {
					nota.setAprovada(true);
				} else {						
					gerarLote(nuNota);
					if(isAprovada(nuNota)) {
						nota.setAprovada(true);
					} else {
						nota.setAprovada(false);
					}
				}
					
				notas.add(nota);
				// The callback runs only after the note's result is added, and only for notes that
				// reached "A" or "C".
				if (callback != null) {
					callback.run();
				}
				
			}
		}
		return notas;
	}
	
	/**
     * Confirma uma lista de notas
     * 
     * @param notasColl lista das notas(TGFCAB) que desejam confirmar
     * 
     * @return List<NotaConfirmada> Informa status das notas confirmadas
     *   status:
     *      A já estava confirmada
     *      C confirmada
     *      F nota não confirmada
     *  Se a nota confirmada não estiver aprovada, é chamado o gerarLote; caso a nota
     *  fique aprovada ela é marcada como "aprovada", caso contrário "não aprovada"
     * 									
     * @throws Exception
     */
	public static List<NotaConfirmada> confirmarNotas(ArrayList<BigDecimal> notasColl) throws Exception {
		LinkedHashMap<BigDecimal, IConfirmaNotaCallback> notas = new LinkedHashMap<>();
		for(BigDecimal nota : notasColl) {
			// Sets a JapeSession property keyed by the note number to TRUE for every note before
			// any is processed. The properties are not removed here, and a number listed twice
			// becomes one map entry.
			JapeSession.putProperty("nolock.table.nunota=" + nota, Boolean.TRUE);
			notas.put(nota, null);
		}		
		
		return confirmarNotas(notas);
	}
	
	/**
	 * gerarLote here depends only on geraLote and approval. isAprovada returns false for an
	 * unconfirmed note, so with geraLote true the lot step runs even if confirmation failed.
	 */
	public static void confirmar(BigDecimal nuNota, boolean geraLote) throws Exception {
		if(!isConfirmada(nuNota)) {
			confirmar(nuNota);
		}
		if(!isAprovada(nuNota) && geraLote) {
			gerarLote(nuNota);
		}
	}
	
	/**
	 * Confirma nota
	 * @param nuNota 
	 * @return WrapperVO Dados TGFCAB
	 * @throws Exception
	 */
	public static WrapperVO confirmar(BigDecimal nuNota) throws Exception {
		if (nuNota == null) {
			throw new MGEModelException("Informe uma nota para continuar");
		}

		logger.info("[ID=" + nuNota + "] Obtendo Nota...");

		EntityFacadeW dwfFacade = EntityFacadeW.getNew();
		WrapperVO cabFatVO = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		String statusNota = cabFatVO.asString("STATUSNOTA");

		// Only a note not yet "L" is sent to CACHelper; an already confirmed note is returned as
		// loaded.
		if (!"L".equals(statusNota)) {
			// emissão em contingência (desativada)
			if (Boolean.FALSE) {
				logger.info("[ID=" + nuNota + "] Confirmando Nota em segurança");

				ImpressaoDanfeSegurancaHelper impressaoDanfeSegurancaHelper = new ImpressaoDanfeSegurancaHelper();
				impressaoDanfeSegurancaHelper.imprimirConfirmando(nuNota);

				logger.info("[ID=" + nuNota + "] Confirmada a Nota em segurançã");
			} else {
				logger.info("[ID=" + nuNota + "] Confirmando Nota...");

				CACHelper cacHelper = new CACHelper();
				cacHelper.processarConfirmacao(nuNota);

				logger.info("[ID=" + nuNota + "] Confirmada a Nota...");
			}

			logger.info("[ID=" + nuNota + "] Recarregando TGFCAB");
			// Reloaded so the returned VO carries the status written by the confirmation.
			cabFatVO.reloadVO();
			logger.info("[ID=" + nuNota + "] Recarga completa");
		}

		// A failed confirmation is only logged and nothing is thrown; callers check isConfirmada
		// themselves, as confirmarNotas does.
		if (!isConfirmada(nuNota)) {
			logger.info("[ID=" + nuNota + "] Nota Não confirmada");
		}

		logger.info("[ID=" + nuNota + "] Finalizando confirmação");

		return cabFatVO;
	}
	   
    /** A confirmed note (STATUSNOTA L) whose STATUSNFE is empty or outside statusAprovada. */
    private static boolean confirmadaSemAprovacao(WrapperVO cabVO, String statusAprovada) throws Exception {
        String statusNFe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
        return "L".equals(cabVO.get("STATUSNOTA")) && (statusNFe == null || statusAprovada.indexOf(statusNFe) == -1);
    }

    /**
     * Moves one note's NF-e stage forward by calling ServicosNfeSP with the current
     * ServiceContext, whose request body is replaced by a notas/nunota tree. Non-NF-e notes return
     * before the context is touched. A stored "R" is refreshed first. An empty status, or one
     * outside both S-A-M-T and E-I, triggers gerarLote; "E" or "I" triggers
     * buscaProcessamentoLote; an approved code triggers neither. It throws MGEModelException when
     * a confirmed note is still unapproved afterwards.
     */
    public static WrapperVO gerarLote(BigDecimal nuNota) throws Exception {

        EntityFacadeW dwfFacade = EntityFacadeW.getNew();

        logger.info("[ID=" + nuNota + "] Gerando Lote/Autorização");

        WrapperVO cabVO = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        // statusNFe is read here and again after the refresh and reload that follow.
        String statusNFe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
        // Codes are matched with indexOf on dash-joined strings, so one code matches when it
        // appears anywhere in the string.
        String statusAprovada = "S-A-M-T";
        String statusBuscarAutorizacao = "E-I";
        
        if(!ComercialUtils.ehNFE(cabVO)) {
        	logger.info("[ID=" + nuNota + "] Gerando Lote/Autorização: Não é NF-e");
        	return cabVO;
        }
        
        ServiceContext sctx = ServiceContext.getCurrent();
		
        Element notasLote = new Element("notas");
		Element notaLote = new Element("nunota");
		notaLote.setText(String.valueOf(cabVO.get("NUNOTA")));
		
		// Overwrites the request body of the current ServiceContext; this same sctx is what the
		// service calls below receive.
		sctx.setRequestBody(new Element("requestBody"));
		sctx.getRequestBody().addContent(notasLote);
		notasLote.addContent(notaLote);
		
		ServicosNfeSP servicosNfe = (ServicosNfeSP) ServiceUtils.getStatelessFacade("mge/com/ejb/session/ServicosNfeSP", ServicosNfeSPHome.class);

	    try {
			if (statusNFe != null && "R".equals(statusNFe)) {
				atualizarSituacaoNota(nuNota);
			}
	    	
		    cabVO.reloadVO();
		    statusNFe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
	    } catch (Exception e) {
	    	logger.info("[ID=" + nuNota + "] Erro ao buscar situacao da nota: " + e.getMessage());
	    }
        

		// Example branches: null generates a lot; "R" that stays "R" is in neither list, so it
		// also generates; "E" fetches authorization; "A" only reaches the final reload.
		if (statusNFe == null) {
	    	logger.info("[ID=" + nuNota + "] Gerando Lote AGORA");
	    	servicosNfe.gerarLote(sctx);
		    cabVO.reloadVO();
	    	
		    // The exception is thrown only when the note is confirmed (STATUSNOTA L) and STATUSNFE
		    // is still empty or outside S-A-M-T after the lot is generated.
		    if (confirmadaSemAprovacao(cabVO, statusAprovada)) {
		    	throw new MGEModelException("Não foi possível aprovar a nota "+ cabVO.get("NUNOTA") + "\nEstágio atual: " 
		    			+ MetadataUtil.getOptionLabel("TGFCAB", "STATUSNFE", StringUtils.getNullAsEmpty(cabVO.asString("STATUSNFE"))));
		    }
	    	
		} else if (statusAprovada.indexOf(statusNFe) == -1 && statusBuscarAutorizacao.indexOf(statusNFe) == -1) {
	    	logger.info("[ID=" + nuNota + "] Gerando Lote AGORA");
	    	servicosNfe.gerarLote(sctx);
		    cabVO.reloadVO();
	    	
		    if (confirmadaSemAprovacao(cabVO, statusAprovada)) {
		    	throw new MGEModelException("Não foi possível aprovar a nota "+ cabVO.get("NUNOTA") + "\nEstágio atual: " 
		    			+ MetadataUtil.getOptionLabel("TGFCAB", "STATUSNFE", StringUtils.getNullAsEmpty(cabVO.asString("STATUSNFE"))));
		    }
	    	
		} else if (statusBuscarAutorizacao.indexOf(statusNFe) > -1) {
	    	logger.info("[ID=" + nuNota + "] Buscando Autorização AGORA");
			servicosNfe.buscaProcessamentoLote(sctx);
			
		    cabVO.reloadVO();
		    if (confirmadaSemAprovacao(cabVO, statusAprovada)) {
		    	throw new MGEModelException("Não foi possível buscar autorização para a nota "+ cabVO.get("NUNOTA") + "\nEstágio atual: " 
		    			+ MetadataUtil.getOptionLabel("TGFCAB", "STATUSNFE", StringUtils.getNullAsEmpty(cabVO.asString("STATUSNFE"))));
		    }
		}
		// The final reload gives the caller the latest state whichever branch ran, including none.
		cabVO.reloadVO();
		logger.info("[ID=" + nuNota + "] Finalizado");
		return cabVO;
	}
   
	/**
	 * The overload it delegates to calls isConfirmada, which looks the same header up once more.
	 */
	public static boolean isAprovada(BigDecimal nuNota) throws Exception {

		EntityFacadeW dwfFacade = EntityFacadeW.getNew();

		WrapperVO cabVO = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

		return isAprovada(cabVO);
	}

	/**
	 * Order matters. An unconfirmed note returns false even if it is not NF-e. A confirmed
	 * non-NF-e note counts as approved regardless of STATUSNFE. Otherwise the note is approved
	 * when STATUSNFE is found in "S-A-M-T" or TPEMISNFE equals 2. compareTo is used, so 2 and 2.00
	 * both match.
	 */
	public static boolean isAprovada(DynamicVO cabVO) throws Exception {

		if(!isConfirmada(cabVO.asBigDecimal("NUNOTA"))) {
			return false;
		}

		String statusNFe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
		BigDecimal tipoEmissNFe = cabVO.asBigDecimal("TPEMISNFE");

		if (!ComercialUtils.ehNFE(cabVO)) {
			return true;
		}
		
		boolean aprovado = 
				statusNFe != null 
				&& "S-A-M-T".indexOf(statusNFe) > -1;
		boolean impressaoEmSeguranca = 
				tipoEmissNFe != null 
				&& tipoEmissNFe.compareTo(new BigDecimal("2")) == 0;

		return aprovado || impressaoEmSeguranca;
	}

	public static boolean isConfirmada(BigDecimal nuNota) throws Exception {
		EntityFacadeW dwfFacade = EntityFacadeW.getNew();

		WrapperVO cabFatVO = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

		String statusNota = cabFatVO.asString("STATUSNOTA");

		// A null STATUSNOTA yields false.
		return "L".equals(statusNota);
	}

	public static boolean possuiLiberacaoPendentes(BigDecimal nuNota) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.getNew();

		FinderWrapper finderLibs = new FinderWrapper("LiberacaoLimite", "this.TABELA = 'TGFCAB' AND this.NUCHAVE = ? AND this.DHLIB IS NULL ");
		finderLibs.setFinderArguments(new Object[]{nuNota});

		// True when at least one LiberacaoLimite row for table TGFCAB and this note key has no
		// DHLIB.
		return !dwf.findByDynamicFinder(finderLibs).isEmpty();
	}

	public static Element buildElementNota(DynamicVO vo) throws Exception {
		return buildElementNota(vo, null);
	}

	/**
	 * When CollectionUtils reports fields empty, null is passed as the field list. Otherwise the
	 * names are joined with commas, e.g. NUNOTA and CODPARC become "NUNOTA,CODPARC". The
	 * "cabecalho" element is then wrapped in a "nota" element.
	 */
	public static Element buildElementNota(DynamicVO vo, Collection<String> fields) throws Exception {
		Element cabecalhoElem;

		if (CollectionUtils.isEmpty(fields)) {
			cabecalhoElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "cabecalho", null);
		} else {
			StringBuffer fieldList = new StringBuffer();
			Iterator<String> it = fields.iterator();
			while (it.hasNext()) {
				fieldList.append(it.next());
				if (it.hasNext()) {
					fieldList.append(",");
				}
			}
			
			cabecalhoElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "cabecalho", fieldList.toString());
		}
		
		Element notaElem = new Element("nota");

		notaElem.addContent(cabecalhoElem);

		return notaElem;
	}

	public static Element buildElementItens(Collection<DynamicVO> itens) throws Exception {

		return buildElementItens(itens, null, false);

	}

	public static Element buildElementItens(Collection<DynamicVO> itens, Collection<String> fields, boolean manterVlrUnitInformado) throws Exception {

		return buildElementItens(itens, fields, manterVlrUnitInformado, null);
	}

	public static Element buildElementItens(Collection<DynamicVO> itens
			, Collection<String> fields
			, boolean manterVlrUnitInformado
			, BigDecimal vlrUnit) throws Exception {
		Element itensElem = new Element("itens");


		for (DynamicVO vo : itens) {
			// Each item is cloned and stripped of NUNOTA, SEQUENCIA, QTDENTREGUE, primary key and
			// references, so the element describes the item without its source note position.
			DynamicVO voClone = vo.buildClone();
			voClone.setProperty("NUNOTA", null);
			voClone.setProperty("SEQUENCIA", null);
			voClone.setProperty("QTDENTREGUE", null);

			// A given vlrUnit overrides VLRUNIT on every item alike; null keeps each item's own
			// value.
			if (vlrUnit != null) {
				voClone.setProperty("VLRUNIT", vlrUnit);
			}

			voClone.setPrimaryKey(null);

			voClone.clearReferences();

			Element itemElem = null;
			if (CollectionUtils.isEmpty(fields)) {
				itemElem = ValueObjectManager.getSingleton().buildElementFromValueObject(voClone, true, "item", null);
			} else {
				StringBuffer fieldList = new StringBuffer();
				Iterator<String> it = fields.iterator();
				while (it.hasNext()) {
					fieldList.append(it.next());
					if (it.hasNext()) {
						fieldList.append(",");
					}
				}
				itemElem = ValueObjectManager.getSingleton().buildElementFromValueObject(voClone, true, "item", fieldList.toString());
			}

			// Marks the item element with MANTERVLRUNITINFORMADO set to true only when requested.
			if (manterVlrUnitInformado) {
				XMLUtils.addContentElement(itemElem, "MANTERVLRUNITINFORMADO", true);
			}
			itensElem.addContent(itemElem);
		}
		return itensElem;
	}

	
	/**
	 * Desconfirma a nota.
	 * @param nunota
	 * @throws Exception
	 */
	public static void desconfirmarNota(BigDecimal nunota) throws Exception {
		// Joins the caller's transaction when one exists. Otherwise it opens a session, runs the
		// update in a new transaction, and closes the handle in every case.
		if (JapeSession.getCurrentSession().hasTransaction()) {
			doDesconfirmarNota(nunota);
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						doDesconfirmarNota(nunota);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	   

    /**
     * Método que desconfirma a nota.
     * 
     * @param nunota
     * @throws Exception
     */
    private static void doDesconfirmarNota(BigDecimal nunota) throws Exception {
       // Opens its own JDBC session and passes "S" to STP_SET_ATUALIZANDO before an UPDATE that
       // sets STATUSNOTA "A", NUMNOTA 0 and clears CHAVENFE. When a connection was obtained, the
       // finally block passes "N" and closes the session, even if the update fails.
       JdbcWrapper jdbc = null;
        try {
            logger.info("[ID=" + nunota + "] Desconfirmando nota");
            EntityFacadeW dwf = EntityFacadeW.getNew();
            jdbc = dwf.getJdbcWrapper();
            StringBuilder sql = new StringBuilder();
			
 
    		jdbc.openSession();            
    		NotaHelper.setStpAtualizando(jdbc, "S");
			
            sql.append(" UPDATE TGFCAB SET STATUSNOTA = 'A', NUMNOTA=0, CHAVENFE = NULL")
            .append(" WHERE NUNOTA = ? ");
            	
            Command.execute(dwf.getDWF(), sql.toString(), new Object[]{nunota});
        	setStpAtualizando(jdbc, "N");
        } finally {
			logger.info("[ID=" + nunota + "] Fim Desconfirmando nota");
			if(jdbc != null) {
				setStpAtualizando(jdbc, "N");
			}
			JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void marcarFaturando(String marcacao) throws Exception {
       JdbcWrapper jdbc = null;
       try {
        	EntityFacadeW dwf = EntityFacadeW.getNew();
        	jdbc = dwf.getJdbcWrapper();
    		jdbc.openSession();            
    		setStpFaturando(jdbc, marcacao);
        } catch (Exception e) {
        	if(jdbc != null) {
        		setStpFaturando(jdbc, "N");
        	}
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        }
    }
	    
	/**
	 * For a stored "S" in a UF where ufUsaDpec holds, it queries DPEC. Otherwise it queries the
	 * note status and compares the last reported status with the value loaded before the query.
	 * Example: stored "R" and reported "A" fetches lot processing for this one note; reported "D",
	 * or an empty stored status, does nothing more.
	 */
	private static void atualizarSituacaoNota(BigDecimal nunota) throws Exception {
    	DynamicVO notaVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		String ufOrigem = notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
        	if ("S".equals(notaVO.asString("STATUSNFE")) && helper.ufUsaDpec(ufOrigem)) { 
				helper.consultaDPEC(nunota);
			} else {
	        	helper.consultarStatusDaNota(nunota);
	        	String statusNotaNFE = StringUtils.getEmptyAsNull(notaVO.asString("STATUSNFE"));
	        	
	        	if(statusNotaNFE != null) {
		        	String status = helper.getStatusUltimaConsultaNFe();
		        	if(status != null && !status.equals(statusNotaNFE) && "A-D".indexOf(status) > -1) {
			        	if(!statusNotaNFE.equals(status)) {
			        		if("A".equals(status) && !"A".equals(statusNotaNFE)) {
			        			final ArrayList<BigDecimal> arr = new ArrayList<BigDecimal>();
			    	    		arr.add(nunota);
					        	ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
					        	servicosNfeHelper2.buscaProcessamentoLote(arr,true);
			        		}
			        	}
		        	}
	        	}
			}
     }
    
    /**
     * Chama a STP_SET_ATUALIZANDO com o valor informado.
     * 
     * @param jdbc				conexão usada na chamada
     * @param vlrAtualizando 	valor passado à procedure
     * @throws SQLException
     */
    public static void setStpAtualizando(JdbcWrapper jdbc, String vlrAtualizando) throws SQLException {
    	// The statement is closed by try-with-resources. Any failure is printed to standard output
    	// and not rethrown, so the call returns normally either way.
    	try (final CallableStatement call = jdbc.getConnection().prepareCall("{call STP_SET_ATUALIZANDO (?)}")) {
    		call.setString(1, vlrAtualizando);
    		call.execute();
    	} catch (Exception e) {
    		System.out.println("Não foi possivel marcar atualizando");
    	}
    }

    /**
     * Same pattern as setStpAtualizando, calling STP_SET_FATURANDO with the given value.
     */
    public static void setStpFaturando(JdbcWrapper jdbc, String vlrFaturando) throws SQLException {
    	try (final CallableStatement call = jdbc.getConnection().prepareCall("{call STP_SET_FATURANDO (?)}")) {
    		call.setString(1, vlrFaturando);
    		call.execute();
		} catch (Exception e) {
			System.out.println("Não foi possivel marcar faturando");
		}
    }

}
