/*
 * Persistence listener for a note header entity. The insert and update hooks do nothing, and the
 * delete hook only prints a marker line. Its private routine acts when STATUSNOTA moves from
 * another value to "L". It takes the entity name, key values and key field from the event and
 * passes them to AutomationsHelper through the constructor that takes key values, with type "AT",
 * so the configured automations run for that one record.
 */
package br.com.meldaria.movautomaticos.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.movautomaticos.model.utils.AutomationsHelper;
import br.com.meldaria.movautomaticos.model.utils.MovAutomaticosUtils;

import java.util.Collection;

public class CabecalhoNota extends PersistenceEventAdapter{

	private static final long serialVersionUID = 1L;
	
	public void beforeInsert(PersistenceEvent evt) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent evt) throws Exception {
	}

	@Override
	public void beforeDelete(PersistenceEvent evt) throws Exception {
		System.out.println("beforeDelete");
	}

	@SuppressWarnings({"rawtypes"})
	private void processingAutomations(PersistenceEvent event) throws Exception {
		if(event != null) {
			DynamicVO newVO = (DynamicVO) event.getVo();
			DynamicVO oldVO = (DynamicVO) event.getOldVO();	
			System.out.println("STATUS MOV AUT");
		    System.out.println(newVO.asString("STATUSNOTA"));
			// Only the change into "L" fires, so saving a record that already had "L" does
			// nothing.
			if(!oldVO.asString("STATUSNOTA").equals("L") && newVO.asString("STATUSNOTA").equals("L")) {
				String entityName = event.getTargetDAO().getEntityName();
				Object[] pks = event.getTargetDAO().getPrimaryKeyFromValueObject(newVO).getValues();
				Collection<EntityKeyMember> members = event.getEntity().getEntityKey().getMembers();
		      
				String queryPk = MovAutomaticosUtils.buildQueryPk(members);
				String fieldKey = MovAutomaticosUtils.primaryFieldName(members);
				Object fieldValue = newVO.getProperty(fieldKey);
			    AutomationsHelper automations = new AutomationsHelper(entityName, queryPk, pks, "AT");
			    automations.setFieldKey(fieldKey);
			    automations.setValueKey(fieldValue);
			    automations.analizeBuild();
			}
		}
	}

}
