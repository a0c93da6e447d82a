package br.com.meldaria.dwf.controller.servlet;

import javax.servlet.http.HttpServlet;

/** Stand-in of the ERP host (not the host itself): only what the plug-in calls. */
public abstract class SnkDefaultServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
