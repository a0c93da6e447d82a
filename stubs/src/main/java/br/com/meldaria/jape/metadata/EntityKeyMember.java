package br.com.meldaria.jape.metadata;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class EntityKeyMember {
	private final String fieldName;

	public EntityKeyMember(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
