package br.com.meldaria.jape.metadata;

import standin.Entidade;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in of the ERP host's entity metadata (not the host's own code), over the entity dictionary. */
public class EntityMetaData {

	/** The members of an entity's key, in key order. */
	public static class EntityKey {
		private final Collection<EntityKeyMember> members = new ArrayList<>();

		public Collection<EntityKeyMember> getMembers() {
			return members;
		}
	}

	private final Entidade entidade;

	public EntityMetaData(Entidade entidade) {
		this.entidade = entidade;
	}

	public Entidade getEntidade() {
		return entidade;
	}

	public EntityKey getEntityKey() {
		EntityKey key = new EntityKey();
		for (String campo : entidade.getChave()) {
			key.getMembers().add(new EntityKeyMember(campo));
		}
		return key;
	}
}
