/*
 * Keeps one static, process-wide Properties map that loader code fills and any code reads, plus a
 * second map tied to a file name for runtime additions. Later addProperties calls overwrite
 * earlier keys, so load order sets precedence. addProperty mirrors into the file-backed map only
 * after addExternalProperties has set a file name.
 */
package com.obrelix.infoserve.properties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ApplicationProperties {

	private static Properties properties = new Properties();

	private static Properties externalProperties = null;

	private static String externalPropertyFile = null;

	protected static void addProperties(Properties props) {
		properties.putAll(props);
	}

	/**
	 * Allows external properties to be added and edited by the application.
	 * 
	 * @param props
	 * @param fileName
	 */
	protected static void addExternalProperties(Properties props, String fileName) {
		externalProperties = props;
		externalPropertyFile = fileName;
		if (props != null) {
			addProperties(props);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = properties.getProperty(key);
		// StringUtils.isEmpty counts both a missing key and "" as absent, so a key set to ""
		// returns defaultValue.
		if (StringUtils.isEmpty(value)) {
			value = defaultValue;
		}
		return value;
	}

	public static void addProperty(String key, String value) {
		properties.put(key, value);
		if (externalPropertyFile != null) {
			if (externalProperties == null) {
				externalProperties = new Properties();
			}
			externalProperties.put(key, value);
		}
	}

	public static void store() throws FileNotFoundException, IOException {
		// Only the file-backed entries are written, replacing that file's previous contents; other
		// loaded properties are not saved.
		if (externalPropertyFile != null && externalProperties != null) {
			try (FileOutputStream out = new FileOutputStream(externalPropertyFile)) {
				externalProperties.store(out, "added: ");
			}
		}
	}

	public static Properties getProperties() {
		return properties;
	}
}
