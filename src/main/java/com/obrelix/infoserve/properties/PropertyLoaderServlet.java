package com.obrelix.infoserve.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Application Property Loader. Loads properties for the application:
 * 
 * 1. base property
 * 
 * property.base is the servlet init parameter for the properties file name
 * on the classpath
 * 
 * 2. property based on a JNDI value from the environment. property.jndi.name is
 * the JNDI environment variable name used to look up the properties file
 * 
 * ${jndi lookup}${property.jndi.postfix}
 * 
 * property.jndi.name=name property.jndi.postfix=postfix value
 * 
 * 3. Hostname Property file
 * 
 * Uses the computer system's host name to identify the properties to load. i.e.
 * host01.example.properties
 * 
 * 4. External Properties file for running applications
 * 
 * This file can be used by the application during runtime to store information.
 * 
 */
public class PropertyLoaderServlet extends HttpServlet {

	private static final long serialVersionUID = -3708941168827337466L;

	/**
	 * Constructor of the object.
	 */
	public PropertyLoaderServlet() {
		super();
	}

	/**
	 * Initialization of the Property loader. Logs information about the loading of
	 * properties.
	 * 
	 * @exception ServletException
	 */
	public void init() throws ServletException {
		super.init();
		String baseProperties = getInitParameter("property.base");
		String serverJNDIName = getInitParameter("property.jndi.name");
		String serverProperties = getInitParameter("property.jndi.postfix");
		String hostnameProperties = getInitParameter("property.hostname");
		String externalProperties = getInitParameter("property.external");

		String propInfo = "";

		// The sources load in a fixed order: base, JNDI, hostname, external. Each one overrides
		// keys from the ones before it, so reordering these blocks changes which values win.
		if (baseProperties != null) {
			// Load base Properties
			InputStream is = this.getClass().getResourceAsStream("/" + baseProperties);
			if (is != null) {
				Properties baseProp = new Properties();
				try (InputStream in = is) {
					baseProp.load(in);
					ApplicationProperties.addProperties(baseProp);
					propInfo += baseProperties + ", ";
				} catch (IOException e) {
					handleException(e);
				}
			}
		}
		if (serverProperties != null && serverJNDIName != null) {
			// Load Server specific Properties
			try {
				// The resource name is the JNDI value followed by the postfix. For example, "prod"
				// and ".properties" give "/prod.properties".
				String jndiName = getJNDIValue(serverJNDIName);
				InputStream is = this.getClass().getResourceAsStream("/" + jndiName + serverProperties);
				if (is != null) {
					Properties serverProp = new Properties();
					try (InputStream in = is) {
						serverProp.load(in);
						ApplicationProperties.addProperties(serverProp);
						propInfo += jndiName + serverProperties + ", ";
					} catch (IOException e) {
						handleException(e);
					}
				}
			} catch (Exception ex) {
				handleException(ex);
			}
		}
		if (hostnameProperties != null) {
			// Load hostname based Properties
			try {
				// An UnknownHostException is an IOException, so it is logged by the catch below
				// and does not stop init.
				String host = getHostName();
				// For example, host "host01" with ".example.properties" loads
				// "/host01.example.properties".
				InputStream is = this.getClass().getResourceAsStream("/" + host + hostnameProperties);
				if (is != null) {
					Properties hostProp = new Properties();
					try (InputStream in = is) {
						hostProp.load(in);
					}
					ApplicationProperties.addProperties(hostProp);
					propInfo += host + hostnameProperties + ", ";
				}
			} catch (IOException e) {
				handleException(e);
			}
		}
		if (externalProperties != null) {
			try {
				Properties extProp = new Properties();
				File file = new File(externalProperties);
				// When the file is absent, its name is still registered so that properties added
				// at run time can be stored there. It is listed in propInfo either way.
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						extProp.load(in);
					}
					ApplicationProperties.addExternalProperties(extProp, externalProperties);
				} else {
					ApplicationProperties.addExternalProperties(null, externalProperties);
				}
				propInfo += externalProperties + ", ";
			} catch (IOException e) {
				handleException(e);
			}
		}
		// propInfo ends with ", " after each source that loaded and is empty if none did.
		Logger.getLogger(this.getClass()).info("Application Properties Initialized," + propInfo);
	}

	/**
	 * Provides the hostname of the current computer system
	 * 
	 * @return
	 * @throws UnknownHostException
	 */
	protected String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * Returns the JNDI value for the specified name from the 
	 * application's environment.
	 * @param serverJNDIName
	 * @return
	 * @throws NamingException
	 */
	protected String getJNDIValue(String serverJNDIName) throws NamingException {
		Context initCtx = new InitialContext();
		Context ctx = (Context) initCtx.lookup("java:/comp/env");
		// A value bound under this name that is not a String throws ClassCastException.
		return (String) ctx.lookup(serverJNDIName);
	}

	private void handleException(Exception ex) {
		Logger.getLogger(this.getClass()).error("Error initializing Properties", ex);
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @exception ServletException
	 *                if an error occurred
	 * @exception IOException
	 *                if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>PropertyLoader</TITLE></HEAD>");
		out.println("  <BODY>");
		// Unless display=true is given, the page has an empty body.
		if ("true".equals(request.getParameter("display"))) {
			out.println("<h1>Loaded Properties</h1>");
			Iterator it = ApplicationProperties.getProperties().keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				out.println("<b>" + StringEscapeUtils.escapeHtml(key) + ":</b> "
						+ StringEscapeUtils.escapeHtml(ApplicationProperties.getProperty(key)) + "<br>");
			}
			String baseProperties = getInitParameter("property.base");
			String serverJNDIName = getInitParameter("property.jndi.name");
			String serverProperties = getInitParameter("property.jndi.postfix");
			String hostnameProperties = getInitParameter("property.hostname");
			String externalProperties = getInitParameter("property.external");
			out.println("<h2>Properties</h2>");
			// escapeHtml returns null for null input, so an unset parameter prints as "null".
			out.println("property.base: " + StringEscapeUtils.escapeHtml(baseProperties) + "<br>");
			out.println("property.jndi.name: " + StringEscapeUtils.escapeHtml(serverJNDIName) + "<br>");
			out.println("property.jndi.postfix: " + StringEscapeUtils.escapeHtml(serverProperties) + "<br>");
			out.println("property.hostname: " + StringEscapeUtils.escapeHtml(hostnameProperties) + "<br>");
			out.println("property.external: " + StringEscapeUtils.escapeHtml(externalProperties) + "<br>");
			if (serverProperties != null && serverJNDIName != null) {
				try {
					String jndiName = getJNDIValue(serverJNDIName);
					out.println("Server: " + StringEscapeUtils.escapeHtml(jndiName) + "<br>");
				} catch (NamingException e) {
				}
			}
		}
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();

	}

}
