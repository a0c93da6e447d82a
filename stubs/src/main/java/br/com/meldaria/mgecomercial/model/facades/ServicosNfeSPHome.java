package br.com.meldaria.mgecomercial.model.facades;

/** Stand-in of the ERP host (not the host itself): names the ServicosNfeSP facade. */
public interface ServicosNfeSPHome {
}
