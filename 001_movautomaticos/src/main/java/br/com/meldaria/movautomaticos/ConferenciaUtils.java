/*
 * Copies a note header into the conference operation type configured on its own operation type,
 * and links the original and the copy through AD_NUNOTACONF. The static duplicar(newCabVO) fills a
 * map with the key field NUNOTA, the current key and the instance list {"CabecalhoNota"}, then
 * creates an instance whose constructor opens a JDBC session. It calls duplicar(map, tipo), which
 * copies the key settings into fields, runs duplicar(String) for each instance and closes the
 * session in finally. Shared state sits in campoChave, chave and proxReg: proxReg stays null until
 * the first header copy is created and then holds the copy's key, which the Financeiro branch uses
 * as its target. The other static helpers read a required parameter, resolve a product's parent
 * through AD_FAMGR3, load a note and build a fresh item VO from a model item.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConferenciaUtils
{
    private JdbcWrapper jdbcWrapper;
    private EntityFacade dwfFacade;
    /**
     * Name of the key field used in every text filter, e.g. "NUNOTA".
     */
    private String campoChave;
    /**
     * Key of the record being copied.
     */
    private BigDecimal chave;
    /**
     * Key of the new record; null means no copy exists yet, and only in that state does the header
     * branch clear and retarget the copy.
     */
    private BigDecimal proxReg;
    /**
     * Overwritten in duplicar(String), so a finder set through setBuscaVo is replaced there.
     */
    private FinderWrapper buscaVO;
    private FinderWrapper removeVO;
    
    /**
     * Uses the caller's wrapper and facade; duplicar(map, tipo) still closes that wrapper's
     * session when it ends.
     */
    public ConferenciaUtils(JdbcWrapper jdbcWrapper, EntityFacade dwfFacade)
    {
        this.jdbcWrapper = jdbcWrapper;
        this.dwfFacade = dwfFacade;
    }
    
    /**
     * Opens a session that duplicar(dadosDuplicacao, tipo) closes, so an instance serves only one
     * duplication run.
     */
    public ConferenciaUtils() throws SQLException
    {
        // The no-argument form obtains its own wrapper and opens the session that duplicar(map,
        // tipo) closes.
        this.dwfFacade = EntityFacadeFactory.getDWFFacade();
        this.jdbcWrapper = null;
        jdbcWrapper = this.dwfFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
    }
    
    public void setTabela(String tabela)
    {
    
    }
    
    public void setBuscaVo(FinderWrapper buscaVO)
    {
        this.buscaVO = buscaVO;
    }
    
    public void setCampoChave(String campoChave)
    {
        this.campoChave = campoChave;
    }
    
    public void setChave(BigDecimal chave)
    {
        this.chave = chave;
    }
    
    public void setProxReg(BigDecimal proxReg)
    {
        this.proxReg = proxReg;
    }
    
    public void setTipo(String tipo)
    {
        
    }
    
    public BigDecimal duplicar(Map<String, Object> dadosDuplicacao, String tipo) throws Exception
    {
        // Only CAMPOCHAVEPAI, CHAVEATUAL and INSTANCIAS are read from the map.
        campoChave = (String) dadosDuplicacao.get("CAMPOCHAVEPAI");
        chave = (BigDecimal) dadosDuplicacao.get("CHAVEATUAL");
        
        try
        {
            this.duplicar((String[]) dadosDuplicacao.get("INSTANCIAS"));
        } finally
        {
            // The session closes even when a duplication throws.
            jdbcWrapper.closeSession();
        }
        return proxReg;
    }
    
    public BigDecimal duplicar(String[] instancias) throws Exception
    {
        // Instances run in array order; Financeiro depends on proxReg, so it has to follow
        // CabecalhoNota.
        for (String instancia : instancias)
        {
            this.duplicar(instancia);
        }
        return proxReg;
    }
    
    //Recupera parametro numerico obrigatorio
    public static BigDecimal getParamBig(String nomeparametro) throws Exception
    {
        // The throw in finally replaces any exception raised in catch, so a failing lookup, which
        // leaves resultado null, ends with the "deve ser preenchido" message; a value of zero is
        // rejected the same way.
        BigDecimal resultado = null;
        
        try
        {
            resultado = (BigDecimal) MGECoreParameter.getParameter(nomeparametro);
        } catch (Exception e)
        {
            throw new Exception("Necess\ufffdrio a cria\ufffd\ufffdo e o preenchimento dos parametro " + nomeparametro);
        } finally
        {
            if (BigDecimalUtil.getValueOrZero(resultado).compareTo(BigDecimal.ZERO) == 0)
            {
                throw new Exception("O modelo de nota " + nomeparametro + " deve ser preenchido para uso nesta rotina.");
            }
        }
        return resultado;
    }
    
    // Retorna produto pai
    public static BigDecimal getProdutoPai(BigDecimal codProd) throws Exception
    {
        // Looks up CODPRODGR2 for the given CODPRODGR3; the method opens and closes its own JDBC
        // session.
        BigDecimal retorno;
        JdbcWrapper jdbc = null;
        NativeSql buscaProdutoPaiNS = null;
        ResultSet buscaProdutoPaiRS = null;
        
        try
        {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
            
            buscaProdutoPaiNS = new NativeSql(jdbc);
            
            buscaProdutoPaiNS.resetSqlBuf();
            
            buscaProdutoPaiNS.appendSql("SELECT CODPRODGR2 from AD_FAMGR3 WHERE CODPRODGR3=:CODPROD");
            
            buscaProdutoPaiNS.setNamedParameter("CODPROD", codProd);
            
            buscaProdutoPaiRS = buscaProdutoPaiNS.executeQuery();
            
            // With no matching row next() is false and the read below throws, so the catch returns
            // codProd itself, e.g. product 10 with no AD_FAMGR3 entry returns 10.
            buscaProdutoPaiRS.next();
            // A matching row with a null CODPRODGR2 gives zero, not the original code.
            retorno = BigDecimalUtil.getValueOrZero(buscaProdutoPaiRS.getBigDecimal("CODPRODGR2"));
            
            buscaProdutoPaiRS.close();
        } catch (Exception e)
        {
            retorno = codProd;
        } finally
        {
            JdbcUtils.closeResultSet(buscaProdutoPaiRS);
            NativeSql.releaseResources(buscaProdutoPaiNS);
            JdbcWrapper.closeSession(jdbc);
        }
        
        return retorno;
    }
    
    
    public static DynamicVO getProdPaiVO(BigDecimal codprod) throws Exception
    {
        // Loads the Produto entity for the parent code from getProdutoPai.
        return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", getProdutoPai(codprod));
    }
    
    // Duplica instancia especificada, caso seja cabecalho de nota limpa os nunotas (para recalculo do sistema)
    public BigDecimal duplicar(String instancia) throws Exception
    {
        
        if (instancia.equals("CabecalhoNota"))
        {
            // Text filter such as "NUNOTA=1500"; every record that matches is cloned.
            buscaVO = new FinderWrapper(instancia, campoChave + "=" + chave);
            Collection<PersistentLocalEntity> vosPer = dwfFacade.findByDynamicFinder(buscaVO);
            
            // No header under the key ends the run with an exception.
            if (vosPer.isEmpty())
            {
                throw new Exception("N\ufffdo foram encontrados produtos no pedido de venda.");
            } else
            {
                for (PersistentLocalEntity voPer : vosPer)
                {
                    EntityVO evo = voPer.getValueObject();
                    
                    DynamicVO vo = (DynamicVO) evo;
                    
                    DynamicVO novoVo = vo.buildClone();
                    
                    // Only while no copy exists: the clone loses its references, its key and its
                    // note number, and moves to the conference operation type. A later clone, or
                    // one made after setProxReg, keeps the original's values.
                    if (this.proxReg == null)
                    {
                        novoVo.clearReferences();
                        novoVo.setProperty(campoChave, null);
                        novoVo.setProperty("NUMNOTA", BigDecimal.ZERO);
                        
                        // The original's operation type must name a conference operation type in
                        // AD_CODTIPOPERCONF.
                        if (vo.asBigDecimal("TipoOperacao.AD_CODTIPOPERCONF") == null)
                        {
                            throw new Exception("Necess\ufffdrio configurar TOP de confer\ufffdncia para esse movimento.");
                        }
                        
                        DynamicVO topRVO = ComercialUtils.getTipoOperacao(vo.asBigDecimal("TipoOperacao.AD_CODTIPOPERCONF"));
                        
                        novoVo.setProperty("CODTIPOPER", topRVO.asBigDecimal("CODTIPOPER"));
                        // DHTIPOPER takes the conference type's DHALTER, so the copy points at
                        // that type's current version.
                        novoVo.setProperty("DHTIPOPER", topRVO.asTimestamp("DHALTER"));
                        
                        // The copy starts with STATUSNOTA "A" and points back at the original
                        // through AD_NUNOTACONF.
                        novoVo.setProperty("STATUSNOTA", "A");
                        
                        novoVo.setProperty("AD_NUNOTACONF", this.chave);
                        
                    }
                    this.dwfFacade.createEntity(instancia, novoVo);
                    
                    // After creation the copy's NUNOTA is read back and stored on the original;
                    // setValueObject writes it through, so each note references the other.
                    vo.setProperty("AD_NUNOTACONF", novoVo.asBigDecimal("NUNOTA"));
                    voPer.setValueObject(evo);
                    
                    if (this.proxReg == null)
                    {
                        // The first copy's key becomes proxReg, the target key for later
                        // instances.
                        this.proxReg = novoVo.asBigDecimal(campoChave);
                    }
                }
            }
        }
        
        if (instancia.equals("Financeiro"))   
        {
            // Records already under proxReg are removed before cloning, so running it again
            // replaces the copies instead of adding more.
            removeVO = new FinderWrapper(instancia, campoChave + "=" + proxReg);
            buscaVO = new FinderWrapper(instancia, campoChave + "=" + chave);
            
            this.dwfFacade.removeByCriteria(removeVO);
            
            Collection<PersistentLocalEntity> vosPer = dwfFacade.findByDynamicFinder(buscaVO);
            
            if (!vosPer.isEmpty())
            {
                for (PersistentLocalEntity voPer : vosPer)
                {
                    EntityVO evo = voPer.getValueObject();
                    
                    DynamicVO vo = (DynamicVO) evo;
                    
                    DynamicVO novoVo = vo.buildClone();
                    
                    novoVo.clearReferences();
                    
                    // Each cloned financial record moves to the new key with NUFIN cleared and
                    // PROVISAO "N".
                    novoVo.setProperty(campoChave, proxReg);
                    novoVo.setProperty("NUFIN", null);
                    
                    novoVo.setProperty("PROVISAO", "N");
                    
                    this.dwfFacade.createEntity(instancia, novoVo);
                    
                    Timestamp agora = new Timestamp(System.currentTimeMillis());
                    // The original financial record gets DHBAIXA set to the current time and is
                    // written back.
                    vo.setProperty("DHBAIXA", agora);
                    voPer.setValueObject(evo);
                    
                    if (this.proxReg == null)
                    {
                        this.proxReg = novoVo.asBigDecimal(campoChave);
                    }
                }
            }
        }
        // The session stays open for the next instance; duplicar(dadosDuplicacao, tipo) closes it.
        return proxReg;
    }
    
    //Retorna Nota sendo notaPLE
    public static PersistentLocalEntity getNotaPLE(BigDecimal nunota) throws Exception
    {
        // Returns the persistent entity rather than a VO, so a caller can change it and write it
        // back with setValueObject.
        return EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", nunota);
    }
    
    //Cria VO de item novo copiando os campos basicos do modelo, resetando calculo tributario Meldaria
    public static DynamicVO zeraItemVO(DynamicVO modeloVO) throws Exception
    {
        // Starts from the ItemNota default VO and copies only the product, origin location, unit,
        // control, quantity, sequence, price, discount and total fields; nothing is saved here.
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
		
        DynamicVO novoVO = (DynamicVO) dao.getDefaultValueObjectInstance();
        novoVO.setAceptTransientProperties(true);
        
        novoVO.setProperty("CODPROD", modeloVO.asBigDecimal("CODPROD"));
        novoVO.setProperty("CODLOCALORIG", modeloVO.asBigDecimal("CODLOCALORIG"));
        novoVO.setProperty("CODVOL", modeloVO.asString("CODVOL"));
        
        novoVO.setProperty("CONTROLE", modeloVO.asString("CONTROLE"));
        novoVO.setProperty("QTDNEG", modeloVO.asBigDecimal("QTDNEG"));
        
        novoVO.setProperty("SEQUENCIA", modeloVO.asBigDecimal("SEQUENCIA"));
        
        novoVO.setProperty("VLRUNIT", modeloVO.asBigDecimal("VLRUNIT"));
        novoVO.setProperty("VLRDESC", modeloVO.asBigDecimal("VLRDESC"));
        novoVO.setProperty("PERCDESC", modeloVO.asBigDecimal("PERCDESC"));
        
        novoVO.setProperty("VLRTOT", modeloVO.asBigDecimal("VLRTOT"));
        
        novoVO.setProperty("INFORMARPRECO", Boolean.TRUE);
        
        // The new item keeps the model's NUNOTA, so it belongs to the same note unless the caller
        // changes it.
        novoVO.setProperty("NUNOTA", modeloVO.asBigDecimal("NUNOTA"));
        
        // USOPROD is fixed to "D" and INFORMARPRECO to true, whatever the model holds.
        novoVO.setProperty("USOPROD", "D");
        
        return novoVO;
    }
    
    //Duplica a nota na TOP de conferencia configurada e retorna o numero da nova nota
    public static Collection<BigDecimal> duplicar(DynamicVO newCabVO) throws Exception
    {
        // The collection always holds one key, the new conference note's NUNOTA.
        Collection<BigDecimal> numerosNotas = new ArrayList<BigDecimal>();
        
        Map<String, Object> dadosDuplicacao = new HashMap<String, Object>();
        
        dadosDuplicacao.put("TABELAPAI", "TGFCAB");
        dadosDuplicacao.put("CAMPOCHAVEPAI", "NUNOTA");
        dadosDuplicacao.put("CHAVEATUAL", newCabVO.asBigDecimal("NUNOTA"));
        dadosDuplicacao.put("INSTANCIAS", new String[]
        { "CabecalhoNota" });
        
        // A new instance each time opens its own session, and duplicar(map, tipo) closes it before
        // returning.
        numerosNotas.add(new ConferenciaUtils().duplicar(dadosDuplicacao, newCabVO.asString("TIPMOV")));
        
        return numerosNotas;
    }
    
}
