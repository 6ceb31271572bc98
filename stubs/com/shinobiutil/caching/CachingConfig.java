/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.caching;

public final class CachingConfig {

	public static int HAZELCAST_PORT = 5701;

	private CachingConfig() {
	}
}
