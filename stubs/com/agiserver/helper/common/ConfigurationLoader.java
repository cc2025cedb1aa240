/*
 * Stand-in for the helper library's ConfigurationLoader, which no registry serves. Written from
 * its callers: it reads one properties file once, the path in the system property "config",
 * else config.properties in the working directory.
 */
package com.agiserver.helper.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationLoader {

	private static Properties properties;

	private static synchronized Properties load() {
		if (properties == null) {
			Properties loaded = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("config", "config.properties"))) {
				loaded.load(in);
			} catch (IOException e) {
				System.err.println("settings file not read: " + e.getMessage());
			}
			properties = loaded;
		}
		return properties;
	}

	public static String getProperty(String key) {
		return load().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}
}
