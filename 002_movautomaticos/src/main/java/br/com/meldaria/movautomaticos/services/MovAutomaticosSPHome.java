/*
 * EJB home interface whose create method returns the MovAutomaticosSP remote interface. The two
 * constants hold the component-local and global JNDI name strings for this component.
 */
package br.com.meldaria.movautomaticos.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MovAutomaticosSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MovAutomaticosSP";

	public static final String JNDI_NAME = "br/com/meldaria/movautomaticos/services/MovAutomaticosSP";

	public MovAutomaticosSP create() throws CreateException, RemoteException;

}
