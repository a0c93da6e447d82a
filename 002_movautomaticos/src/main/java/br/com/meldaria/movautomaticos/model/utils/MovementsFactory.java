/*
 * Builds an automatic commercial note: a header cloned from the model note named by parameter
 * MODMOVAUT, filled from the first primary entity, plus one item per secondary entity, all driven
 * by a configuration record whose fields mostly name source fields. The generated note number is
 * then recorded in MovAutGerados. The constructor runs analyze, which reads configuration flags
 * and calls reload to load any existing record and recompute the flags. Callers must set the key
 * with setFieldKey and setValueKey before build or buildAutoTran, which both run buildMoviments,
 * save and reload in that order, sharing nuNota between the steps.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class MovementsFactory {
	/**
	 * Each secondary entity becomes exactly one item of the generated note.
	 */
	private Collection<PersistentLocalEntity> secundaryEntityPLES;
	/**
	 * Only the first element is read, in analyze, to supply header values.
	 */
	private Collection<PersistentLocalEntity> primaryEntityPLES;
	private BigDecimal nuNota;
	/**
	 * Many of its string fields hold the name of a property to read from the source entities
	 * rather than a value, as buildField shows.
	 */
	private DynamicVO confVO; // NOSONAR
	private Boolean movExiste = Boolean.TRUE;
	private EntityFacadeW dwf;
	private Boolean isConfirmar = Boolean.FALSE;
	private Boolean isConfirmaFat = Boolean.FALSE;
	/**
	 * Starts true, then is narrowed by analyze and recomputed by validateRevenues on every reload
	 * that finds a record.
	 */
	private Boolean deveFaturar = Boolean.TRUE;
	private BigDecimal nunotaFaturada;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO primaryEntityVO;
	private WrapperVO movWVO;
	private EntityFacade dwfFacade;
	private Boolean confirmarFatAnt = Boolean.FALSE;
	/**
	 * Fourth component of the MovAutGerados primary key used by reload.
	 */
	private String queryPk = "NPK";
	private EntityVO processoEVO;
	private BigDecimal modMovAut;
	private String fieldKey;
	private Object valueKey;
	/**
	 * "AG" sends header and items through WsUtils; any other value inserts them through CACHelper.
	 */
	private String tipo = "MA";
	/**
	 * These lists are appended to by findFields on each buildMoviments call and are never cleared.
	 */
	private ArrayList<String> fieldsCab = new ArrayList<String>();
	private ArrayList<String> fieldsItem = new ArrayList<String>();
	private ArrayList<String> fieldsAdcItem = new ArrayList<String>();
	private ArrayList<String> fieldsAdcCab = new ArrayList<String>();
	private ArrayList<String> fieldCabCopiaSimples = new ArrayList<String>();

	/**
	 * Runs analyze immediately, so MODMOVAUT must be set and primaryEntityPLES must not be empty,
	 * or construction fails.
	 */
	public MovementsFactory(Collection<PersistentLocalEntity> primaryEntityPLES,
			Collection<PersistentLocalEntity> secundaryEntityPLES, DynamicVO confVO, String queryPk) throws Exception {
		this.dwf = EntityFacadeW.getNew();
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.primaryEntityPLES = primaryEntityPLES;
		this.secundaryEntityPLES = secundaryEntityPLES;
		this.confVO = confVO;
		this.queryPk = queryPk;

		analyze();
	}
	
	public BigDecimal getNunotaFaturada() {
		return nunotaFaturada;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setValueKey(Object valueKey) {
		this.valueKey = valueKey;
	}

	public Boolean isConfirmar() {
		return isConfirmar;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Boolean isConfirmaFat() {
		return isConfirmaFat;
	}

	public Boolean deveFaturar() {
		return deveFaturar;
	}

	public Boolean getConfirmarFatAnt() {
		return confirmarFatAnt;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public Boolean getMovExiste() {
		return movExiste;
	}

	private void analyze() throws Exception {
		/* Nota modelo usada para gerar os movimentos. */
		modMovAut = (BigDecimal) MGECoreParameter.getParameter("MODMOVAUT");
		if (modMovAut == null) {
			throw new Exception("Necessário definir o paremetro MODMOVAUT.");
		} else if (modMovAut.compareTo(BigDecimal.ZERO) == 0) {
			throw new Exception("Necessário definir o paremetro MODMOVAUT.");
		}

		// Throws if the collection is empty.
		PersistentLocalEntity primaryEntityPLE = primaryEntityPLES.iterator().next();
		primaryEntityVO = (DynamicVO) primaryEntityPLE.getValueObject();

		// Billing needs both FAT = "S" and a positive CODTIPOPERDESTINO on the operation type;
		// e.g. FAT "S" with destination 0 gives false.
		deveFaturar = "S".equals(confVO.asString("FAT")) ? Boolean.TRUE : Boolean.FALSE;
		// The configured CODTIPOPER is the name of the primary entity's field holding the
		// operation type code.
		tipoOperacaoVO = ComercialUtils.getTipoOperacao(primaryEntityVO.asBigDecimal(confVO.asString("CODTIPOPER")));

		if (deveFaturar) {
			deveFaturar = tipoOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO").compareTo(BigDecimal.ZERO) == 1;
		}

		// Only "S" disables confirmation; null or any other value leaves it enabled, and the same
		// holds for NAOCONFIRMAFAT.
		isConfirmar = "S".equals(confVO.asString("NAOCONFIRMA")) ? Boolean.FALSE : Boolean.TRUE;

		isConfirmaFat = "S".equals(confVO.asString("NAOCONFIRMAFAT")) ? Boolean.FALSE : Boolean.TRUE;

		reload();
	}

	/**
	 * All three steps share one transaction. save reads the nuNota set by buildMoviments, and
	 * reload then finds the row save created.
	 */
	public void build() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					buildMoviments();
					save();
					reload();
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/*
	 * Gera o movimento sem abrir uma transação própria, usando a transação
	 * vigente.
	 */
	public void buildAutoTran() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			buildMoviments();
			save();
			reload();

		} finally {
			JapeSession.close(hnd);
		}
		
    }

	/**
	 * Any exception from the lookup counts as "no record"; a record found, such as the one build
	 * just saved, sets movExiste again. When the record exists, the checks run in this order:
	 * validateRevenues uses the nuNota set just above.
	 */
	private void reload() throws Exception {
		try {
			// The key is instance name, IDMOV, ORDEM and queryPk, in that order.
			movWVO = dwf.findEntityByPrimaryKey("MovAutGerados", new Object[] {confVO.asString("MovAutomaticos.INSTANCIA"), confVO.asBigDecimal("IDMOV"), confVO.asBigDecimal("ORDEM"),queryPk });
			movExiste = Boolean.TRUE;
		} catch (Exception e) {
			movExiste = Boolean.FALSE;
		}

		if (movExiste) {
			nuNota = movWVO.asBigDecimal("NUNOTA");
			nunotaFaturada = movWVO.asBigDecimal("NUNOTAFAT");

			/*
			 * Valida status de notas
			 */
			validateRevenues();

			/*
			 * Valida status da nota atual
			 */
			validateConfirmation();

			/*
			 * Valida status da nota faturada
			 */
			validateConfirmationOld();
		}
	}

	private void validateRevenues() throws Exception {
		
		/*
		 * Regra para deveFaturar
		 */
		if (movWVO.asBigDecimalOrZero("NUNOTAFAT").compareTo(BigDecimal.ZERO) == 0 && deveFaturar) {
			DynamicVO notaProcessadaVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			if (notaProcessadaVO.asBigDecimalOrZero("TipoOperacao.CODTIPOPERDESTINO").compareTo(BigDecimal.ZERO) == 1) {
				deveFaturar = Boolean.TRUE;
			} else {
				deveFaturar = Boolean.FALSE;
			}
		} else {
			deveFaturar = Boolean.FALSE;
		}
		
		/*
		 * Regra para NFe/NFCe denegadas
		 */
		if (movWVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) == 1) {

			DynamicVO notaProcessadaVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			if (tipoOperacaoVO.asInt("CODMODDOC") == 55) { // Se for modelo 55.
				if ("D".equals(notaProcessadaVO.asString("STATUSNFE"))) {
					throw new Exception("Processo não pode avançar pois a NFe/NFCe está com status Denegada");
				}
			}
		}
		
	}

	private void validateConfirmation() throws Exception {
		/*
		 * Valida se a nota esta pendente
		 */

		try {
			// Any failure in this block, including a missing note, surfaces only as "Nota do
			// processo não encontrada".
			DynamicVO notaProcessadaVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota});

			// Confirmation stays enabled only if it already was, the note's STATUSNOTA is not "L",
			// and a note number above zero is stored.
			if (isConfirmar() && !"L".equals(notaProcessadaVO.asString("STATUSNOTA"))
					&& movWVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) == 1) {
				isConfirmar = Boolean.TRUE;
			} else {
				isConfirmar = Boolean.FALSE;
			}

		} catch (Exception e) {
			throw new Exception("Nota do processo não encontrada.");
		}
	}

	private void validateConfirmationOld() throws Exception {
		/*
		 * Valida se a nota faturada esta pendente
		 */
		System.out.println("valida conf ante");
		// Runs only when a billed note exists. confirmarFatAnt is raised when that note is not "L"
		// and NAOCONFIRMAFAT is not "S", and is otherwise left at its current value, initially
		// false.
		if (movWVO.asBigDecimalOrZero("NUNOTAFAT").compareTo(BigDecimal.ZERO) == 1) {

			DynamicVO notaProcessadaVO = dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { movWVO.asBigDecimalOrZero("NUNOTAFAT") });
			
			if(!"L".equals(notaProcessadaVO.asString("STATUSNOTA"))) {
				confirmarFatAnt = "S".equals(confVO.asString("NAOCONFIRMAFAT")) ? Boolean.FALSE : Boolean.TRUE;
			}
			
		}
	}

	/**
	 * For each field, the config value is a source property name. For example, config CODPARC =
	 * "AD_CLIENTE" copies the source's AD_CLIENTE into the target's CODPARC. Null or empty config
	 * values are skipped.
	 */
	private void buildField(DynamicVO nVO, DynamicVO cVO, DynamicVO oVO, ArrayList<String> fields) {
		for (String field : fields) {
			if (StringUtils.getEmptyAsNull(cVO.asString(field)) != null) {
				nVO.setProperty(field, oVO.getProperty(cVO.asString(field)));
			}
		}
	}

	/**
	 * Copies same-named properties, but only when the config flag holds "S".
	 */
	private void duplicateField(DynamicVO nVO, DynamicVO cVO, DynamicVO oVO, ArrayList<String> fields,
			String fieldValCopy) {
		if ("S".equals(cVO.asString(fieldValCopy))) {
			for (String field : fields) {
				nVO.setProperty(field, oVO.getProperty(field));
			}
		}
	}

	private void findFields() throws Exception {

		fieldsCab.add("CODTIPVENDA");
		fieldsCab.add("CODEMP");
		fieldsCab.add("CODEMPNEGOC");
		fieldsCab.add("CODNAT");
		fieldsCab.add("CODCENCUS");
		fieldsCab.add("CODNAT");
		fieldsCab.add("SERIENOTA");
		fieldsCab.add("CODTIPOPER");
		fieldsCab.add("CODPARC");
		fieldsCab.add("OBSERVACAO");

		fieldsItem.add("QTDNEG");
		fieldsItem.add("CODLOCALDEST");
		fieldsItem.add("CONTROLE");
		fieldsItem.add("SEQUENCIA");

		/*
		 * Campos do cabecalho copiados diretamente da entidade principal
		 */
		fieldCabCopiaSimples.add("CIF_FOB");
		fieldCabCopiaSimples.add("CODVEND");
		fieldCabCopiaSimples.add("CODCONTATOENTREGA");
		fieldCabCopiaSimples.add("CODVENDTEC");
		fieldCabCopiaSimples.add("VLRDESCTOT");
		fieldCabCopiaSimples.add("IDIPROC");

		try {
			// Extra field lists come from AutomationsUtils, and failures are rethrown with the
			// original message appended.
			fieldsAdcItem = AutomationsUtils.getFieldsAdc("ItemNota");
		} catch (Exception e) {
			throw new Exception("Erro ao processar campos adicionais do item. \n Msg Técnica: " + e.getMessage());
		}

		try {
			fieldsAdcCab = AutomationsUtils.getFieldsAdc("CabecalhoNota");
		} catch (Exception e) {
			throw new Exception("Erro ao processar campos adicionais da Nota. \n Msg Técnica: " + e.getMessage());
		}

	}

	@SuppressWarnings("unchecked")
	private void buildMoviments() throws Exception {
		findFields();
		ServiceContext ctx = ServiceContext.getCurrent();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
				
		// The model note's own entity supplies the starting values. Dates are set to now and the
		// number and movement date fields are cleared before source values are applied.
		PersistentLocalEntity newCabPLE = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", modMovAut);
				
		DynamicVO newCabVO = (DynamicVO) newCabPLE.getValueObject();
		
		newCabVO.setProperty("DTENTSAI", TimeUtils.getNow());
		newCabVO.setProperty("DTNEG", TimeUtils.getNow());
		newCabVO.setProperty("DHTIPOPER", null);
		newCabVO.setProperty("DHTIPVENDA", null);
		newCabVO.setProperty("DTMOV", null);
		newCabVO.setProperty("HRMOV", null);
		newCabVO.setProperty("NUNOTA", null);
		buildField(newCabVO, confVO, primaryEntityVO, fieldsCab);
		
		// Both operands are the same literal, so these plain copies run on every call.
		if ("DALLA".equals("DALLA")) {
			for (String f: fieldCabCopiaSimples) {
				newCabVO.setProperty(f, primaryEntityVO.getProperty(f));
			}			
		}
		
		// Runs after the configured and plain copies, so same-named additional fields overwrite
		// them.
		duplicateField(newCabVO, confVO, primaryEntityVO, fieldsAdcCab, "COPYADDFIELDSCAB");

		DynamicVO topVO = ComercialUtils.getTipoOperacao(primaryEntityVO.asBigDecimal(confVO.asString("CODTIPOPER")));
		// Document model 65 gets INDPRESNFCE set to "1".
		if (topVO.asInt("CODMODDOC") == 65) {
			newCabVO.setProperty("INDPRESNFCE", BigDecimal.ONE.toString());
		}

		newCabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));

		CACHelper cacHelper = new CACHelper();
		
		PersistentLocalEntity newCabGeradaPLE = null;
		
		// Outside "AG", the header is inserted here and its entity becomes the parent of the item
		// states. For "AG", newCabGeradaPLE stays null and the header goes out together with the
		// items.
		if (!tipo.equals("AG")) {

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			PrePersistEntityState cabPreState = PrePersistEntityState.build(dwfFacade, "CabecalhoNota", newCabVO, null, newCabPLE);
			BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(ctx, cabPreState);

			DynamicVO cabGeradaVO = bRegrasCab.getState().getNewVO();
			if (cabGeradaVO == null) {
				throw new MGEModelException("Erro interno: não foi possível incluir a nota.");
			}

			newCabGeradaPLE = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",cabGeradaVO.asBigDecimal("NUNOTA"));
		}

		Collection<PrePersistEntityState> itensNotaPPS = new ArrayList<PrePersistEntityState>();
		Collection<DynamicVO> itensCVO = new ArrayList<DynamicVO>();
		
		for (PersistentLocalEntity secundaryEntityPLE : secundaryEntityPLES) {
			DynamicVO secundaryEntityVO = (DynamicVO) secundaryEntityPLE.getValueObject();
			EntityDAO dao = dwfFacade.getDAOInstance("ItemNota");

			DynamicVO itemVO = (DynamicVO) dao.getDefaultValueObjectInstance();
			// The configured CODPROD names the secondary field holding the product code.
			DynamicVO prodVO = dwfFacade.findEntityByPrimaryKeyAsVO("Produto",secundaryEntityVO.asBigDecimal(confVO.asString("CODPROD")));
			
			itemVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
			itemVO.setProperty("CODEMP", primaryEntityVO.asBigDecimal(confVO.asString("CODEMP")));
			itemVO.setProperty("CODLOCALORIG", secundaryEntityVO.asBigDecimal(confVO.asString("CODLOCAL")));
			buildField(itemVO, confVO, secundaryEntityVO, fieldsItem);
			
			duplicateField(itemVO, confVO, secundaryEntityVO, fieldsAdcItem, "COPYADDFIELDS");
			
			// Set after the copies so the product's code, use and unit win over any copied values.
			itemVO.setProperty("CODPROD", prodVO.asBigDecimal("CODPROD"));
			itemVO.setProperty("USOPROD", prodVO.asString("USOPROD"));
			itemVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
			itemVO.setProperty("AD_INSERCAOAUT", "S");

			// A configured CODEMP_ITE replaces the company taken from the primary entity.
			if (confVO.asString("CODEMP_ITE") != null) {
				itemVO.setProperty("CODEMP",secundaryEntityVO.asBigDecimal(confVO.asString("CODEMP_ITE")));
			}

			// Cost company precedence: CODEMP_CUS if configured, then the item's CODEMP. A zero or
			// empty result falls back to the item's CODEMP.
			BigDecimal codempCusto = (BigDecimal) itemVO.getProperty("CODEMP");
			if (confVO.asString("CODEMP_CUS") != null) {
				codempCusto = secundaryEntityVO.asBigDecimal(confVO.asString("CODEMP_CUS"));
			}
			if (BigDecimalUtil.getValueOrZero(codempCusto).compareTo(BigDecimal.ZERO) == 0) {
				codempCusto = (BigDecimal) itemVO.getProperty("CODEMP");
			}

			// With USAPRECOTOP = "S", the price comes from cost: a positive DIASRETCUSTO uses the
			// local query with that day count, otherwise the library lookup.
			if ("S".equals(confVO.asString("USAPRECOTOP"))) {
				DynamicVO topRVO = ComercialUtils.getTipoOperacao(newCabVO.asBigDecimal("CODTIPOPER"));
				BigDecimal vlrUnit = BigDecimal.ZERO;
				if (confVO.asBigDecimalOrZero("DIASRETCUSTO").compareTo(BigDecimal.ZERO) == 1) {
					vlrUnit = obtemPrecoCusto(topRVO.asString("USARPRECOCUSTO"),
							itemVO.asString("CONTROLE"), codempCusto, itemVO.asBigDecimal("CODLOCALORIG"),itemVO.asBigDecimal("CODPROD"),confVO.asBigDecimalOrZero("DIASRETCUSTO"));
				}else {
					vlrUnit = ComercialUtils.obtemPrecoCusto(topRVO.asString("USARPRECOCUSTO"),
							itemVO.asString("CONTROLE"), codempCusto, itemVO.asBigDecimal("CODLOCALORIG"),itemVO.asBigDecimal("CODPROD"));
				}
				itemVO.setProperty("VLRUNIT", vlrUnit);
				// VLRUNIT is already set when a null price aborts the build.
				if (vlrUnit == null) {
					throw new Exception("Não foi possivel localizar Preço/Custo - Empresa: "
							+ newCabVO.asBigDecimal("CODEMP") + ", Produto: "
							+ itemVO.asBigDecimal("CODPROD"));
				}
			} else {
				itemVO.setProperty("VLRUNIT",secundaryEntityVO.asBigDecimal(confVO.asString("VLRUNIT")));
			}

			// Null values count as zero; e.g. VLRUNIT 2.50 and QTDNEG 4 give 10.00.
			itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")));

			// Forced billing zeroes stock updating on each item.
			if ("S".equals(confVO.asString("FORCAFATURANDO"))) {
				itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
			}
			
			PrePersistEntityState itePreState = PrePersistEntityState.build(dwfFacade, "ItemNota", itemVO, null, newCabGeradaPLE);

			itensNotaPPS.add(itePreState);
			itensCVO.add(itemVO);

		}

		// For "AG" this is replaced by the number WsUtils returns.
		nuNota = newCabVO.asBigDecimal("NUNOTA");

		// The flag is raised before items are included and lowered in the finally block, so it is
		// reset even when inclusion fails; both steps also need a non-null jdbc.
		if ("S".equals(confVO.asString("FORCAFATURANDO")) && jdbc != null) {
			NotaHelper.marcarFaturando("S");
		}

		try {
			if (!tipo.equals("AG")) {
				cacHelper.incluirAlterarItem(nuNota, ctx, itensNotaPPS, true);
			} else {
				nuNota = WsUtils.includeWithWS(newCabVO, itensCVO, tipo);
			}
		} finally {
			if ("S".equals(confVO.asString("FORCAFATURANDO"))) {
				if (jdbc != null) {
					NotaHelper.marcarFaturando("N");
				}
			}
		}
	}
	/**
	 * Needs setFieldKey and setValueKey first; e.g. "NUNOTA" and 123 store PKQUERY "NUNOTA=123".
	 * ORDEM is stored as SEQUENCIA.
	 */
	private DynamicVO save() throws Exception {
		processoEVO = dwfFacade.getDefaultValueObjectInstance("MovAutGerados");

		DynamicVO nfgVO = (DynamicVO) processoEVO;

		nfgVO.setProperty("ENTITYNAME", confVO.asString("MovAutomaticos.INSTANCIA"));
		nfgVO.setProperty("PKQUERY", fieldKey + "=" + valueKey.toString());

		nfgVO.setProperty("IDMOV", confVO.asBigDecimal("IDMOV"));
		nfgVO.setProperty("SEQUENCIA", confVO.asBigDecimal("ORDEM"));
		nfgVO.setProperty("NUNOTA", getNuNota());
		dwfFacade.createEntity("MovAutGerados", processoEVO);
		return nfgVO;
	}
	
	/**
	 * Writes back to the row loaded by reload, so a record must have been found. It saves the
	 * nunotaFaturada read from that same row.
	 */
	public void gravarNotaFaturada() throws Exception {
		movWVO.setProperty("NUNOTAFAT", nunotaFaturada);
		movWVO.persistAutoTran();
	}
	
	/**
	 * Runs queTGFCUS.sql with adjusted parameters and returns the first row's column chosen by the
	 * code; e.g. "G" returns CUSMED. With no row or an unknown code it returns zero. The
	 * connection is closed in every case.
	 */
	public static BigDecimal obtemPrecoCusto(final String usarPrecoCusto, String controle, final BigDecimal codEmp, final BigDecimal codLocal, final BigDecimal codProd, final BigDecimal dias) throws Exception {
		

		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.loadSql(MovementsFactory.class, "queTGFCUS.sql");

			sql.setNamedParameter("CODEMP", empresaCusto(codEmp));
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CODLOCAL", getCodLocal(codLocal));
			sql.setNamedParameter("CONTROLE", getControle(controle));
			sql.setNamedParameter("DIASRETCUSTO", dias);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				if ("R".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSREP");
				} else if ("E".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADACOMICMS");
				} else if ("G".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMED");
				} else if ("M".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMEDICM");
				} else if ("L".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSGER");
				} else if ("Z".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSSEMICM");
				} else if ("S".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADASEMICMS");
				} else if ("V".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSVARIAVEL");
				}

			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return BigDecimal.ZERO;
	}
	
	/**
	 * When the parameter is off, zero is passed instead of the local.
	 */
	private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception {
		final boolean controlaCustoLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		if (controlaCustoLocal) {
			return codLocal;
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * When the parameter is off, company 1 is passed instead of the given one.
	 */
	private static BigDecimal empresaCusto(BigDecimal codEmp) throws Exception {
		final boolean controlaCustoEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		if (controlaCustoEmpresa) {
			return codEmp;
		}
		return BigDecimal.ONE;
	}
	
	/**
	 * A single space is passed when control tracking is off or the control is null or empty.
	 */
	private static String getControle(String controle) throws Exception {
		final boolean controlaCustoControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		if (controlaCustoControle && StringUtils.getEmptyAsNull(controle) != null) {
			return controle;
		}
		return " ";
	}
}
