package br.com.meldaria.extensions.actionbutton;

/** Stand-in of the ERP host (not the host itself): what an action button sees and answers. */
public interface ContextoAcao {
	Registro[] getLinhas();

	Object getParam(String nome);

	void mostraErro(String mensagem);

	void setMensagemRetorno(String mensagem);
}
