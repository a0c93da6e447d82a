package br.com.meldaria.jape.dao;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class EntityPropertyDescriptor {

	/** A field of the entity; the stand-in only knows table columns, none of them transient. */
	public static class Field {
		public boolean isTransient() {
			return false;
		}
	}

	private final Field field = new Field();

	public Field getField() {
		return field;
	}
}
