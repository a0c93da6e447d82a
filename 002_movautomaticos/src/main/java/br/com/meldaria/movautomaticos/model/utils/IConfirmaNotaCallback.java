/*
 * Declares a single callback action that may throw any exception.
 */
package br.com.meldaria.movautomaticos.model.utils;

public interface IConfirmaNotaCallback {
	public void run() throws Exception;
}
