/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.caching;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;

/**
 * Starts one Hazelcast member on CachingConfig.HAZELCAST_PORT.
 */
public final class HazelcastServer {

	private static final HazelcastServer instance = new HazelcastServer();

	public static HazelcastServer getInstance() {
		return instance;
	}

	public void start() {
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.getNetworkConfig().setPort(CachingConfig.HAZELCAST_PORT).setPortAutoIncrement(false);
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		Hazelcast.newHazelcastInstance(config);
	}

	private HazelcastServer() {
	}
}
