/*
 * Runs the "AT" automations for a note header at the moment it becomes confirmed. afterUpdate
 * checks that the entity is CabecalhoNota and that STATUSNOTA went from something other than "L"
 * to "L". processingAutomations then builds the key filter and key field from the entity's key
 * metadata and hands them, with the key values, to AutomationsHelper. Every other rule hook is
 * empty.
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

public class EventosRegraFerraz implements Regra {
	private static final long serialVersionUID = -6900272850429265222L;
	
	@Override
	public void afterUpdate(ContextoRegra contexto) throws Exception {
		PrePersistEntityState preES = contexto.getPrePersistEntityState();
		
		// Rules can fire for other entities; only CabecalhoNota continues.
		if (preES.getDao().getEntityName() != null && preES.getDao().getEntityName().equals("CabecalhoNota")) {
			
			DynamicVO newCabVO = preES.getNewVO();
			DynamicVO oldCabVO = preES.getOldVO();

			// Fires only on the transition to "L", so saving a note that is already confirmed does
			// not run the automations again.
			if (!oldCabVO.asString("STATUSNOTA").equals("L") && newCabVO.asString("STATUSNOTA").equals("L")) {
				processingAutomations(preES);
			}
		}
	}
	
	// ---------------------------------------
	// Processa automações de movimento após update.
	// ---------------------------------------
	private void processingAutomations(PrePersistEntityState preES) throws Exception {

		DynamicVO newVO = preES.getNewVO();
		String entityName = preES.getDao().getEntityName();
		
		// The key values come from the new VO, in the same order as the entity's key members used
		// below.
		Object[] pks = preES.getDao().getPrimaryKeyFromValueObject(newVO).getValues();
		Collection<EntityKeyMember> members = preES.getDao().getEntity().getEntityKey().getMembers();
		
		// The filter and the key field name both come from the entity metadata instead of fixed
		// field names.
		String queryPk = MovAutomaticosUtils.buildQueryPk(members);
		String fieldKey = MovAutomaticosUtils.primaryFieldName(members);
		Object fieldValue = newVO.getProperty(fieldKey);

		AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, pks, "AT");
		automations.setFieldKey(fieldKey);
		automations.setValueKey(fieldValue);
		automations.analizeBuild();
	}
	
	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {

	}

	@Override
	public void beforeUpdate(ContextoRegra preUpdateContextoRegra) throws Exception {

	}

	@Override
	public void afterDelete(ContextoRegra posDeleteContextoRegra) throws Exception {

	}

	@Override
	public void afterInsert(ContextoRegra posInsertContextoRegra) throws Exception {

	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {

	}
}
