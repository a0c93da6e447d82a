package br.com.meldaria.movautomaticos.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MovAutomaticosSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MovAutomaticosSP";

	public static final String JNDI_NAME = "br/com/meldaria/movautomaticos/services/MovAutomaticosSP";

	public abstract MovAutomaticosSP create() throws CreateException, RemoteException;

}
