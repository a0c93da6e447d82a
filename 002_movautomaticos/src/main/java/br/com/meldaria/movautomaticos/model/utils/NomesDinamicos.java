/*
 * Shared string constants: the one-letter codes "S", "E" and "P" and the code "MP". It also holds
 * names of custom AD_ columns for reclassification, polishing, production and raw-material models,
 * and a fixed observation text for production invoices.
 */
package br.com.meldaria.movautomaticos.model.utils;

import java.io.Serializable;

public interface NomesDinamicos extends Serializable {
	
 public static final String SAIDA = "S";
 public static final String ENTRADA = "E";
 public static final String PRODUCAO = "P";
 public static final String BAIXA_INSUMO = "MP";
 
 public static final String COL_MOD_BAIXA_RECLASSIF = "AD_MODBAIXAREC";
 public static final String COL_MOD_ENTRADA_RECLASSIF = "AD_MODENTRAREC";
 
 public static final String COL_MOD_BAIXA_POLIMENTO = "AD_MODBAIXAPOL";
 public static final String COL_MOD_ENTRADA_POLIMENTO = "AD_MODENTRAPOL"; 
 
 public static final String COL_MOD_PRODUCAO = "AD_MODNTPROD";
 public static final String COL_MOD_BAIXA_MP = "AD_MODREQBXBLK";
 
 /**
  * The text carries placeholder markers (angle brackets, asterisks and x characters); nothing in
  * this interface fills them in.
  */
 public static final String OBS_NF_PRODUCAO = "NOTA FISCAL NOS TERMOS DO ART. 530-Z-Z-B, INCISO I DO RICMS/ES, DEC. 3.517-R DE 03/02/2014."
		 + " SERRADA DO BLOCO DE GRANITO <xxxxxxxxx>, ORIGEM: 000000,"
		 + " MED. LIQUIDAS: *** X *** X ***," 
		 + " ESPESSURA DO CORTE x.xx CM (FIO)."
		 + " COD. xx= xx CHAPAS.";
	
}
