package com.meldaria.util;

/** Stand-in of the ERP host's utility (not the host's own code): a holder an anonymous block can fill. */
public class FinalWrapper<T> {

	private T referencia;

	public T getWrapperReference() {
		return referencia;
	}

	public void setWrapperReference(T referencia) {
		this.referencia = referencia;
	}
}
