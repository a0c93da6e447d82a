package br.com.meldaria.jape.vo;

import java.io.Serializable;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public interface EntityVO extends Serializable {
}
