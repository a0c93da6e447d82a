package br.com.meldaria.mgecomercial.model.centrais.cac;

/** Stand-in of the ERP host (not the host itself): names the CACSP facade. */
public interface CACSPHome {
}
