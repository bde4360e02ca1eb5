package com.obrelix.infoserve.proxy;

import com.obrelix.infoserve.properties.ApplicationProperties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * The proxy can only be set globally in the JVM, so this servlet
 * sets the proxy system properties from the application properties.
 * 
 */
public class ProxyInitServlet extends HttpServlet {


	private static final long serialVersionUID = 383771732212158619L;

	/**
	 * Constructor of the object.
	 */
	public ProxyInitServlet() {
		super();
	}
	

	/**
	 * Sets the JVM proxy settings from the application properties.
	 * 
	 * @exception ServletException
	 */
	public void init() throws ServletException {
		// These values come from ApplicationProperties, so the property loader must run its init
		// before this servlet. Otherwise every value is null and nothing is set.
		String proxyHost = ApplicationProperties.getProperty("proxy.host");
		String proxyPort = ApplicationProperties.getProperty("proxy.port");
		String proxyExclution = ApplicationProperties.getProperty("proxy.exclution");
		
		// Without proxy.host, no system property is touched, even if a port or exclusion is given.
		if(proxyHost != null) {
			Logger.getLogger(this.getClass()).info("Proxy Initialized, Host: "+proxyHost+" Port: "+proxyPort+" Exclution: "+proxyExclution);
			System.setProperty("proxySet", "true");
			System.setProperty("http.proxyHost", proxyHost);
			if(proxyPort != null) {
				System.setProperty("http.proxyPort", proxyPort);
			}
			if(proxyExclution != null) {
				// The value is passed on unchanged. Only the http.* settings are set here; https.*
				// are left as they are.
				System.setProperty("http.nonProxyHosts", proxyExclution);
			}
		}
	}

}
