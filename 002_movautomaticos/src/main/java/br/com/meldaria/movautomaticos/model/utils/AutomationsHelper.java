/*
 * Runs configured automatic movements for records of one entity. analizeBuild loads the active
 * MovAutomaticos headers for the entity and tests each header's expression against the record
 * filter. For each active ItensMovAut item of the given type whose expression also matches, it
 * builds a movement through MovementsFactory and then confirms or invoices the resulting notes.
 * The final procedures named by the headers are collected without duplicates and run at the end.
 * The constructor taking key values marks the run synchronous and rebuilds the filter from
 * fieldKey and valueKey; the other constructor opens a session and takes a resource lock first.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.movautomaticos.services.MovAutomaticosSPBean;

import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class AutomationsHelper {

	private final static Logger logger = new LogUtils(MovAutomaticosSPBean.class).getLogger();

	private EntityFacadeW dwfW = EntityFacadeW.getNew(); 
	private ResourceLock.LockHandle lock = null;
	/**
	 * Notes to confirm. The list grows across every item and header of a run and is returned as is
	 * by getNotasConfirmadas.
	 */
	private ArrayList<BigDecimal> movementsToConfirm = new ArrayList<BigDecimal>();
	private ArrayList<BigDecimal> movementsToInvoice = new ArrayList<BigDecimal>();
	private String entityName;
	private String queryPk;
	private JapeSession.SessionHandle hnd;
	private EntityFacade dwf;
	private Collection<PersistentLocalEntity> headerMovimentsPLES;
	/**
	 * True only after the constructor that receives key values. It decides session and lock
	 * handling, which build method runs, and how notes and procedures are executed.
	 */
	private Boolean isSincrono = false;
	private String fieldKey;
	private Object valueKey;
	private String tipo;
	private DynamicVO empVO;
	private DynamicVO cabVO;
	/**
	 * Final procedure names from the headers, kept unique in first-seen order.
	 */
	private ArrayList<String> procedures = new ArrayList<String>();
	private Boolean emiteNF = true;

	public AutomationsHelper(String entityName, String queryPk, Object[] pks, String tipo) {
		this.entityName = entityName;
		this.queryPk = queryPk;
		this.tipo = tipo;
		// In this mode analizeBuild replaces queryPk with a filter built from fieldKey and
		// valueKey, so both setters must be called before it.
		this.isSincrono = true;
	}
	
	public AutomationsHelper(String entityName, String queryPk, String tipo) {
		this.entityName = entityName;
		this.queryPk = queryPk;
		this.tipo = tipo;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setValueKey(Object valueKey) {
		this.valueKey = valueKey;
	}

	public ArrayList<BigDecimal> getNotasConfirmadas() {
		return movementsToConfirm;
	}

	/**
	 * Call once after construction, and after the key setters in synchronous mode. The finally
	 * block closes the session handle and releases the lock whatever happens.
	 */
	public void analizeBuild() throws Exception {
		if(isSincrono) {
			if(valueKey instanceof BigDecimal) {
				// Example: fieldKey NUNOTA with value 123 gives NUNOTA=123. A String value O'X
				// gives NUNOTA='O''X', with the quote doubled.
				queryPk = fieldKey+"="+valueKey.toString();
			}else if(valueKey instanceof String) {
				queryPk = fieldKey+"='"+((String) valueKey).replace("'", "''")+"'";
			}else{
				queryPk = fieldKey+"="+valueKey;
			} 
		}
		// Only the asynchronous mode opens a session, and only when none is current, then tries to
		// take the lock.
		if(!isSincrono) {
			openSession();
			findLock();
		}

		try {
			dwf = EntityFacadeFactory.getDWFFacade();
			empVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.ONE);

			// Reads the CGC of company 1. A value outside the accepted list stops the run before
			// any movement is built.
			AutomationsUtils.validaLicenca(empVO.asString("CGC"));

			// isProcess fills headerMovimentsPLES as a side effect and returns whether at least
			// one active header exists.
			if (isProcess()){ 
				for (PersistentLocalEntity ple: headerMovimentsPLES){
					ArrayList<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
					ArrayList<BigDecimal> notasConfirmaFat = new ArrayList<BigDecimal>();
					DynamicVO headerMovimentsVO = (DynamicVO) ple.getValueObject();
					String exp = voToExp((DynamicVO) ple.getValueObject());
					if (firingHeader(exp)){ //Verifica se o registro atende a expressão do cabeçalho
						// Entity records matching the header filter, passed to the factory as
						// header rows.
						Collection<PersistentLocalEntity> headerPLES = dwf.findByDynamicFinder(new FinderWrapper(entityName, exp));
						Collection<PersistentLocalEntity> movimentPLES = findMovId(headerMovimentsVO.asBigDecimal("IDMOV"));
						if (!movimentPLES.isEmpty()){
							for (PersistentLocalEntity movimentPLE: movimentPLES){
								DynamicVO movimentVO = (DynamicVO) movimentPLE.getValueObject();

								if (mustFiringBody(movimentVO)){
									Collection<PersistentLocalEntity> bodyPLES = firingBody(movimentVO);
									MovementsFactory movements = new MovementsFactory(headerPLES, bodyPLES, movimentVO, queryPk);
									movements.setTipo(tipo);    
									movements.setFieldKey(fieldKey);
									movements.setValueKey(valueKey);
									
									// A movement that already exists is not rebuilt, but its notes
									// are still queued below for confirmation and invoicing.
									if(!movements.getMovExiste()) {
										if(isSincrono) {
											movements.buildAutoTran();
										}else {
											movements.build();
										}
									}
									
									if(movements.isConfirmar()) {
										movementsToConfirm.add(movements.getNuNota());
									}
									if(movements.getConfirmarFatAnt()) {
										movementsToConfirm.add(movements.getNunotaFaturada());
									}
									if (movements.deveFaturar()) {
										notasFaturar.add(movements.getNuNota());
									}

									if (movements.isConfirmaFat()) {
										notasConfirmaFat.add(movements.getNuNota());
									}
									
									// The asynchronous mode confirms the queued notes, invoices
									// the notes marked for invoicing, and then confirms the
									// invoiced notes. The synchronous mode confirms each note
									// directly, or through WsUtils when the type is AG.
									if(!isSincrono) {
										JapeSessionContext.putProperty("br.com.utiliza.dtneg.servidor", Boolean.TRUE);
										NotaHelper.confirmarNotas(movementsToConfirm);
										movementsToInvoice = MovAutomaticosUtils.faturarNotas(notasFaturar, notasConfirmaFat, dwfW);
										NotaHelper.confirmarNotas(movementsToInvoice);
									} else {
										if(!tipo.equals("AG")) {
											JapeSessionContext.putProperty("br.com.utiliza.dtneg.servidor", Boolean.TRUE);
											for (BigDecimal nota : movementsToConfirm) {
												ConfirmaNota.confirmarNota(nota, true);
											}
										}else {
											WsUtils.confirmeWithWS(movementsToConfirm);
										}
									}
								}
							}
						}
					}					
					// A header whose expression did not match still adds its final procedure.
					if (!procedures.contains(headerMovimentsVO.asString("PROCEDUREFINAL"))){
						procedures.add(headerMovimentsVO.asString("PROCEDUREFINAL"));
					}
				} 

				headerMovimentsPLES = null;
			}
			
			
			executarProcedures(procedures);

		} finally {
			JapeSession.close(hnd);
			ResourceLock.release(lock);
		}
	}

	private void executarProcedures(ArrayList<String> procedures) throws Exception {
		for (String procedure: procedures){
			if (!isSincrono) {
				execProcM(procedure);
			}else {
				execProc(procedure);
			}
		}
	}

	/**
	 * Wraps the procedure in a session and transaction block of its own; only the asynchronous
	 * mode uses this path.
	 */
	private void execProcM(String proc) throws Exception{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					execProc(proc);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void execProc(String proc) throws Exception{
		MovAutomaticosUtils.execProcLine(proc, "ZERO", 1, entityName, BigDecimal.ZERO, dwf, dwf.getJdbcWrapper(),fieldKey,valueKey);
	}

	private void openSession() {
		if(!JapeSession.hasCurrentSession()){
			hnd = JapeSession.open();	
		}
	}

	private void findLock(){
		try {
			// The lock name includes queryPk, so runs for different records do not contend. A
			// failure to get the lock is only logged, and the run goes on.
			lock = ResourceLock.getLock("movAutomaticos@BuildMovimentsSP.build("+queryPk+")", false);
			if(lock != null){
				return;
			}
		} catch (Exception e) {
			logger.info("[ID="+queryPk+"] Unable to get lock for Movement: "+e.getMessage());
		}
	}

	private boolean isProcess() throws Exception {
		// Active headers for this entity, ordered by IDMOV so automations run in a stable order.
		FinderWrapper finder = new FinderWrapper("MovAutomaticos", " MovAutomaticos.ATIVO='S' AND INSTANCIA= ? ",new Object[]{entityName});
		finder.setOrderBy(" IDMOV ASC ");
		finder.setBuildExecutableSql(true);
		try {
			headerMovimentsPLES = dwf.findByDynamicFinder(finder);
		}catch(Exception e) {
			throw new Exception("Erro ao executar:"+finder.getExecutableSqlCommand().getSqlCommand()  + "Erro: "+e.getCause());
		}
		// The header list is already fetched in full above; this second query only answers whether
		// at least one row exists.
		return existsByFinder(finder);
	}

	private  boolean firingHeader(String exp) throws Exception{
		FinderWrapper finder = new FinderWrapper(entityName, exp);
		return existsByFinder(finder);
	}

	private Collection<PersistentLocalEntity> firingBody(DynamicVO vo) throws Exception{
		FinderWrapper finder = new FinderWrapper(vo.asString("INSTANCIA"), voToExp(vo));
		return dwf.findByDynamicFinder(finder);
	}

	private Boolean mustFiringBody(DynamicVO vo) throws Exception{
		FinderWrapper finder = new FinderWrapper(vo.asString("INSTANCIA"), voToExp(vo));
		return existsByFinder(finder);
	}

	private boolean existsByFinder(FinderWrapper finder) throws Exception{
		finder.setBuildExecutableSql(true);
		finder.setLimitedResultSize(1);
		dwf.findByDynamicFinder(finder); 
		EntityDAO.ExecutableSQLCommand exeCmd = finder.getExecutableSqlCommand();
		String sql = exeCmd.getSqlCommand();
		int i = sql.indexOf("/*SQL_92_JOINED_FIELDS*/");
		String newSql = "SELECT 1 "+sql.substring(i,sql.length());
		exeCmd.setSqlCommand(newSql);
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		jdbc.openSession();
		Boolean ret = false;
		ResultSet rs = null;
		try {
			rs = exeCmd.exec(jdbc);
			ret = rs.next();
		}finally {
			if (jdbc != null){
				jdbc.closeSession();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return ret;
	}

	private String voToExp(DynamicVO vo){
		// Example: INSTANCIA CabecalhoNota, queryPk NUNOTA=5 and EXPRESSAO X>1 give
		// (CabecalhoNota.NUNOTA=5) AND (X>1). A blank EXPRESSAO leaves just the key filter.
		return AutomationsUtils.concatExp(vo.asString("INSTANCIA")+"."+queryPk, vo.asString("EXPRESSAO"));
	}

	private Collection<PersistentLocalEntity> findMovId(BigDecimal id) throws Exception{
		// Only active items of this header whose TIPO equals the type passed to the constructor.
		FinderWrapper finder = new FinderWrapper("ItensMovAut", " ItensMovAut.ATIVO='S' AND ItensMovAut.IDMOV= ?  AND ItensMovAut.TIPO= ? " ,new Object[]{id,tipo});
		finder.setOrderBy(" ItensMovAut.IDMOV ASC ");
		return dwf.findByDynamicFinder(finder);

	}

	private void throwExceptionRollingBack(Throwable e) throws MGEModelException{
		MGEModelException.throwMe(e);
	}

}
