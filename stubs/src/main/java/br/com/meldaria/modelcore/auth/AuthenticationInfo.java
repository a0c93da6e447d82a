package br.com.meldaria.modelcore.auth;

import java.io.Serializable;
import java.math.BigDecimal;

/** Stand-in of the ERP host (not the host itself): the logged user. */
public class AuthenticationInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final BigDecimal userID;

	public AuthenticationInfo(BigDecimal userID) {
		this.userID = userID;
	}

	public BigDecimal getUserID() {
		return userID;
	}
}
