/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.util;

import com.shinobiutil.caching.CachingConfig;
import com.shinobiutil.caching.ShinobiCacheFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Applies the caching keys of the -Dconfig file: HAZELCAST_PORT and IS_HAZELCAST_ENABLED. Absent
 * keys change nothing.
 */
public final class CustomConfigManager {

	public static void loadConfig() throws IOException {
		String configPath = System.getProperty("config");
		if (configPath == null)
			return;
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(configPath)) {
			props.load(is);
		}
		String port = props.getProperty("HAZELCAST_PORT");
		if (port != null)
			CachingConfig.HAZELCAST_PORT = Integer.parseInt(port.trim());
		String enabled = props.getProperty("IS_HAZELCAST_ENABLED");
		if (enabled != null)
			ShinobiCacheFactory.setEnableHazelcast(Boolean.parseBoolean(enabled.trim()));
	}

	private CustomConfigManager() {
	}
}
