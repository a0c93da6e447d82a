package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Arrays;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class EntityPrimaryKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
