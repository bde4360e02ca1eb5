package com.obrelix.infoserve.logging;

import java.io.File;
import java.net.URL;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 
 * Initializes Log4j logging.
 * 
 * If JNDI Env Value : basedir is defined the log init file is first looked
 * up at ${basedir}/conf/${log4j-init-file}.
 *  
 * If it cannot be found there, the specified filename is looked up
 * on the classpath.
 *
 */
public class Log4jInit extends HttpServlet {

	private static final long serialVersionUID = 1800624173411734968L;

	/**
	 * Constructor of the object.
	 */
	public Log4jInit() {
		super();
	}

	/**
	 * Init so that this servlet sets up all loggers. The
	 * parameter for the log4j initialiation file is to be specified for the servlet.
	 * 
	 * @exception ServletException
	 */
	public void init() throws ServletException {
		// Without this init parameter nothing is configured and no error is raised.
		String file = getInitParameter("log4j-init-file");
		if (file != null) {
			try {
				// Any failure in this block, including a missing JNDI binding or an exception from
				// a configurator, falls through to the classpath lookup in the catch below.
				Context initCtx = new InitialContext();
				Context ctx 	= (Context) initCtx.lookup("java:/comp/env");
				String basedir  = (String)ctx.lookup("basedir");
				// An empty exception is used only to jump to the classpath fallback.
				if(basedir == null || "".equals(basedir)) throw new Exception();
				File confDir = new File(basedir,"conf");
				if(!confDir.exists() || !confDir.isDirectory()) throw new Exception();
				File confFile = new File(confDir,file);
				if(!confFile.exists()) throw new Exception();

				// The extension is matched case-insensitively. A name ending in neither .xml nor
				// .properties configures nothing and logs nothing, on both paths.
				if(file.toUpperCase().endsWith(".XML")) {
					DOMConfigurator.configure(confFile.getAbsolutePath());
					Logger.getLogger(this.getClass()).info("log4j initialized from: "+confFile.getAbsolutePath());
				} else if(file.toUpperCase().endsWith(".PROPERTIES")) {
					PropertyConfigurator.configure(confFile.getAbsolutePath());
					Logger.getLogger(this.getClass()).info("log4j initialized from: "+confFile.getAbsolutePath());
				}
				
			} catch (Exception ex) {
				// The leading slash makes the lookup start at the classpath root rather than this
				// class's package.
				URL url = getClass().getResource("/"+file);
				// A RuntimeException here aborts the servlet's init.
				if(url == null) throw new RuntimeException("Could not create URL for /"+file+" to find log4J configuration.");
								
				if(file.toUpperCase().endsWith(".XML")) {
					DOMConfigurator.configure(url);
					Logger.getLogger(this.getClass()).info("log4j initialized from: "+url.toString());
				} else if(file.toUpperCase().endsWith(".PROPERTIES")) {
					PropertyConfigurator.configure(url);
					Logger.getLogger(this.getClass()).info("log4j initialized from: "+url.toString());
				}
			} 
		}
	}

}
