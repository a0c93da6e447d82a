/*
 * Remote EJB component interface declaring three service operations, each receiving a
 * ServiceContext and allowed to throw any Exception besides RemoteException.
 */
package br.com.meldaria.movautomaticos.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MovAutomaticosSP extends EJBObject {

	public void findBuild(ServiceContext ctx) throws Exception, RemoteException;
	
	public void resolveEntity(ServiceContext ctx) throws Exception, RemoteException;
	
	public void importarArquivo(ServiceContext ctx) throws Exception, RemoteException;
	
}
