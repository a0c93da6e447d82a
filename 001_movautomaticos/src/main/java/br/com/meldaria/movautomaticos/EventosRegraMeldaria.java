/*
 * Runs the record automations when a CabecalhoNota is released. On update, if STATUSNOTA goes from
 * anything other than "L" to "L", the record's key values and key columns are collected and given
 * to AutomationsHelper with the "AT" code. Every other hook is empty.
 */
package br.com.meldaria.movautomaticos;

import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Regra;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;
import br.com.meldaria.movautomaticos.model.utils.MovAutomaticosUtils;

import java.util.Collection;

public class EventosRegraMeldaria implements Regra {
	
	private static final long serialVersionUID = -6900272850429265222L;

	public void beforeInsert(ContextoRegra contexto) throws Exception {
		
	}

	public void beforeUpdate(ContextoRegra contexto) throws Exception {
		
	}

	public void afterInsert(ContextoRegra contexto) throws Exception {

	}

	public void afterUpdate(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		
	    if (preES.getDao().getEntityName() != null) {
	    	if (preES.getDao().getEntityName().equals("CabecalhoNota")) {
		    	DynamicVO newCabVO = preES.getNewVO();
		    	DynamicVO oldCabVO = preES.getOldVO();
		    	
		    	// Only the transition into "L" fires the automations. Updates that keep STATUSNOTA
		    	// at "L", and updates to other entities, are ignored.
		    	if (!oldCabVO.asString("STATUSNOTA").equals("L") && newCabVO.asString("STATUSNOTA").equals("L")) {
		    		this.processingAutomations(preES);
		    	}
		    }
	    }
	}

	public void beforeDelete(ContextoRegra contexto) throws Exception {
		
	}

	public void afterDelete(ContextoRegra contexto) throws Exception {
		
	}
	
	/**
	 * 
	 * @param preES
	 * @throws Exception
	 * 
	 * Processemento das automassoes
	 * 
	 */
	private void processingAutomations(PrePersistEntityState preES) throws Exception {
    DynamicVO newVO = preES.getNewVO();
		
		String entityName = preES.getDao().getEntityName();
		// The key values are read from the new value object, and the key members come from the
		// entity metadata. The query fragment and the main field name are both built from those
		// members.
		Object[] pks = preES.getDao().getPrimaryKeyFromValueObject(newVO).getValues();
		Collection<EntityKeyMember> members = preES.getDao().getEntity().getEntityKey().getMembers();
		
		String queryPk = MovAutomaticosUtils.buildQueryPk(members);
		String fieldKey = MovAutomaticosUtils.primaryFieldName(members);
		Object fieldValue = newVO.getProperty(fieldKey);
		
		AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, pks, "AT");
		
		// The main key field and its value must be set on the helper before analizeBuild, which is
		// the last call.
		automations.setFieldKey(fieldKey);
		automations.setValueKey(fieldValue);
		
		automations.analizeBuild();
		
	}

}
