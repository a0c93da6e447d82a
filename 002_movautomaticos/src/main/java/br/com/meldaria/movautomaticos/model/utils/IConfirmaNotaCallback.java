package br.com.meldaria.movautomaticos.model.utils;

/**
 * Action with no arguments or result. run may throw any exception.
 */
public abstract interface IConfirmaNotaCallback {
	public abstract void run() throws Exception;
}
