package br.com.meldaria.extensions.actionbutton;

/** Stand-in of the ERP host (not the host itself): an action button written in Java. */
public interface AcaoRotinaJava {
	void doAction(ContextoAcao contexto) throws Exception;
}
