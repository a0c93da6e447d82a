package br.com.meldaria.movautomaticos.model.helper;

import java.math.BigDecimal;

/**
 * Outcome of confirming one note: its number, status (A already confirmed, C confirmed now, F not
 * confirmed) and whether it ended approved.
 */
public class NotaConfirmada {

	private BigDecimal nuNota;
	private String status;
	private boolean aprovada;

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isAprovada() {
		return aprovada;
	}

	public void setAprovada(boolean aprovada) {
		this.aprovada = aprovada;
	}
}
