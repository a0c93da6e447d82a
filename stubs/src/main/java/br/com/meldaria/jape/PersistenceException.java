package br.com.meldaria.jape;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
