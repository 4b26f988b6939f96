package com.zenvatra.graphdb;

import java.nio.file.Paths;

/**
 * The program's configuration. Config properties are the Java system properties.
 */
public class Config {

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	/**
	 * The work directory: the graphdb.home.work property, else work under the current directory.
	 */
	public static String getWorkDirectory() {
		return getProperty("graphdb.home.work", Paths.get("work").toAbsolutePath().toString());
	}

}
