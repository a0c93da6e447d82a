package br.com.meldaria.jape.ejbcontainer;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class EntityContainer {
}
