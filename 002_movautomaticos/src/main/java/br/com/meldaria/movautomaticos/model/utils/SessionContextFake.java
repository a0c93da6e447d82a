/*
 * Builds a javax.ejb SessionContext as a JDK dynamic proxy whose every method returns null. The
 * proxy class is created once and cached, and each build uses a new handler.
 */
package br.com.meldaria.movautomaticos.model.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.SessionContext;

/***
 * Proxy de SessionContext cujos métodos sempre retornam nulo
 * 
 */
public class SessionContextFake implements InvocationHandler
{

	private static Class<?> proxyClass;

	private SessionContextFake()
	{

	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Methods with a primitive return type throw NullPointerException, since null cannot be
		// unboxed.
		return null;
	}

	public static SessionContext build() throws Exception
	{
		InvocationHandler handler = new SessionContextFake();

		if (proxyClass == null)
		{
			proxyClass = Proxy.getProxyClass(SessionContextFake.class.getClassLoader(), SessionContext.class);
		}

		return (SessionContext) proxyClass.getConstructor(InvocationHandler.class).newInstance(handler);
	}

}
