/*
 * Loads .properties files and keeps the most recent one in static state, which getValueOf reads.
 */
package com.alleza.bdd.framework.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the last .properties file loaded, for getValueOf to read from.
 */
public class PropertyReader {
	private static Properties properties = new Properties();

	public static Properties getProperties(File file) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			loaded.load(in);
		}
		// This is assigned only after load succeeds, so a failed load keeps the earlier
		// properties. The same object is returned, so a caller's setProperty changes what
		// getValueOf answers.
		properties = loaded;
		return loaded;
	}

	public static String getValueOf(String key) {
		return properties.getProperty(key);
	}
}
