package br.com.meldaria.extensions.actionbutton;

/** Stand-in of the ERP host (not the host itself): a row selected on the screen. */
public interface Registro {
	Object getCampo(String nome);
}
