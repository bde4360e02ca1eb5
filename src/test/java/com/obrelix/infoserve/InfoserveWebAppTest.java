/*
 * Boots the web application in an embedded Jetty server once for the whole class, then checks its
 * logging setup, layered property loading, rendered page, stored runtime properties and proxy
 * system properties. start() writes the files and sets the system properties before
 * server.start(), because the asserted results (DEBUG level, "Server: test") come from what the
 * webapp read while starting. The tests share the static server and webapp and the static state of
 * ApplicationProperties, so any test that changes properties puts them back. stop() clears the
 * proxy system properties the webapp set.
 */
package com.obrelix.infoserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obrelix.infoserve.logging.Log4jInit;
import com.obrelix.infoserve.properties.ApplicationProperties;
import com.obrelix.infoserve.proxy.ProxyInitServlet;

/**
 * Starts the web application as web.xml and jetty-env.xml join it, with a
 * basedir holding conf/log4j.properties, the server name "test" and a host
 * file for this machine, and no external file yet.
 */
public class InfoserveWebAppTest {

	/**
	 * Resolved against the working directory; the runtime-properties test expects store() to write
	 * here.
	 */
	private static final File EXTERNAL = new File("external.properties");

	private static Server server;
	/**
	 * Kept so the runtime-properties test can stop and restart only the webapp, leaving the server
	 * and its port unchanged.
	 */
	private static WebAppContext webapp;

	@BeforeClass
	public static void start() throws Exception {
		File basedir = Files.createTempDirectory("basedir").toFile();
		File conf = new File(basedir, "conf");
		conf.mkdir();
		// The NullAppender discards all output, and the DEBUG root level is what the logging test
		// checks.
		Files.write(new File(conf, "log4j.properties").toPath(),
				"log4j.rootLogger=DEBUG, null\nlog4j.appender.null=org.apache.log4j.varia.NullAppender".getBytes());
		// The parent of a known test resource is the test classes directory, so a file written
		// there is on the classpath. This needs the resource to be a plain file, because toURI on
		// a jar entry cannot become a File.
		File classes = new File(InfoserveWebAppTest.class.getResource("/test.server.properties").toURI()).getParentFile();
		Files.write(new File(classes, InetAddress.getLocalHost().getHostName() + ".host.properties").toPath(), "host.key=found".getBytes());
		// Removed before the webapp starts, so an earlier run's stored properties cannot leak in.
		EXTERNAL.delete();
		System.setProperty("infoserve.basedir", basedir.getPath());
		System.setProperty("infoserve.server", "test");

		// Port 0 lets the OS pick a free port; get() reads the real one back from the connector.
		server = new Server(0);
		// Adding EnvConfiguration and PlusConfiguration after FragmentConfiguration makes Jetty
		// process jetty-env.xml and its JNDI entries.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		// Uses the "basedir" system property as the project root. If it is unset, the null parent
		// makes the path relative to the working directory.
		webapp = new WebAppContext(new File(System.getProperty("basedir"), "src/main/webapp").getPath(), "/");
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// These are the proxy keys the webapp sets, cleared so later tests in the same JVM do not
		// go through that proxy.
		for (String key : new String[] { "proxySet", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" }) {
			System.clearProperty(key);
		}
	}

	@Test
	public void logging() throws Exception {
		assertEquals("basedir conf/ wins over the classpath", Level.DEBUG, Logger.getRootLogger().getLevel());
		// These calls change the global root logger, so the DEBUG check must run first.
		initLog4j("log4j.properties");
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
		initLog4j("log4j-test.xml");
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
		try {
			initLog4j("missing.properties");
			fail("a missing Log4j file must throw");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void propertiesLoadedFromBaseServerAndHostFiles() {
		assertEquals("infoserve", ApplicationProperties.getProperty("application.name"));
		// 3128 is also expected later as http.proxyPort, so one property feeds the proxy setup.
		assertEquals("3128", ApplicationProperties.getProperty("proxy.port"));
		assertEquals("found", ApplicationProperties.getProperty("host.key"));
	}

	@Test
	public void page() throws IOException {
		String page = get("?display=true");
		// The value must come out HTML-escaped, with the tag shown as text.
		assertTrue(page, page.contains("<b>markup:</b> &lt;b&gt;&amp;<br>"));
		assertTrue(page, page.contains("property.jndi.postfix: .server.properties<br>"));
		assertTrue(page, page.contains("Server: test<br>"));
		// Without display=true the response has no heading.
		assertFalse(get("").contains("<h1>"));
	}

	@Test
	public void runtimePropertiesStoredAndLoadedAtNextStart() throws Exception {
		assertEquals("default", ApplicationProperties.getProperty("empty", "default"));
		assertFalse(EXTERNAL.exists());
		ApplicationProperties.addProperty("added", "yes");
		assertEquals("yes", ApplicationProperties.getProperty("added"));
		ApplicationProperties.store();
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(EXTERNAL)) {
			stored.load(in);
		}
		assertEquals("yes", stored.getProperty("added"));

		// Only the in-memory copy is removed, so finding the value again after the restart proves
		// it was reloaded from the stored file.
		ApplicationProperties.getProperties().remove("added");
		webapp.stop();
		webapp.start();
		assertEquals("yes", ApplicationProperties.getProperty("added"));
	}

	@Test
	public void proxy() throws ServletException {
		assertEquals("true", System.getProperty("proxySet"));
		assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("localhost|127.0.0.1", System.getProperty("http.nonProxyHosts"));

		System.clearProperty("http.proxyHost");
		// The host is restored in finally because other tests read the same shared properties.
		String host = (String) ApplicationProperties.getProperties().remove("proxy.host");
		try {
			new ProxyInitServlet().init();
			assertNull(System.getProperty("http.proxyHost"));
		} finally {
			ApplicationProperties.getProperties().put("proxy.host", host);
		}
	}

	/**
	 * The stub config answers only "log4j-init-file" and gives a null ServletContext, so only the
	 * file name reaches Log4jInit.
	 */
	private static void initLog4j(final String file) throws ServletException {
		new Log4jInit().init(new ServletConfig() {
			public String getServletName() {
				return "Log4jInit";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return "log4j-init-file".equals(name) ? file : null;
			}

			public Enumeration<String> getInitParameterNames() {
				return null;
			}
		});
	}

	private static String get(String query) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		try (Scanner in = new Scanner(new URL("http://localhost:" + port + "/PropertyLoader" + query).openStream(), "UTF-8")) {
			// The "\\A" delimiter makes the whole body one token; an empty body would make next()
			// throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}
}
