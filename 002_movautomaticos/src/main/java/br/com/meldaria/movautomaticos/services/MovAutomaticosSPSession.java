/*
 * Session bean class whose lifecycle callbacks all delegate to MovAutomaticosSPBean. It adds the
 * no-argument ejbCreate that the EJB model requires to match the home interface's create, plus an
 * empty unsetSessionContext.
 */
package br.com.meldaria.movautomaticos.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MovAutomaticosSPSession extends MovAutomaticosSPBean implements
		SessionBean {

	
	public void ejbActivate() throws EJBException, RemoteException
	{
	super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,	RemoteException
	{
	super.setSessionContext(ctx);
	}

	public void unsetSessionContext() { }
	


	public void ejbRemove() throws EJBException, RemoteException
	{
	super.ejbRemove();
	}
    
	public void ejbCreate()	throws CreateException { }
	
}
