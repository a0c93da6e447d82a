package br.com.meldaria.jape.dao;

/** Stand-in of the ERP host's persistence layer (not the host itself): only what the plug-in calls. */
public class DataSourceDescriptor {
}
