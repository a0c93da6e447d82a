package br.com.meldaria.modelcore;

/** Stand-in of the ERP host (not the host itself): only what the plug-in calls. */
public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Throws the error as an MGEModelException, keeping its message. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage(), e);
	}
}
