package br.com.meldaria.movautomaticos.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MovAutomaticosSP extends EJBObject {

	public abstract void findBuild(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	public abstract void resolveEntity(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	public abstract void importarArquivo(ServiceContext ctx) throws Exception, RemoteException;
	
}
