/* Stand-in for the outside library com.shinobiutil (no registry serves it): only the members this project calls. */
package com.shinobiutil.caching;

public final class ShinobiCacheFactory {

	public static boolean isEnableHazelcast = false;

	public static void setEnableHazelcast(boolean enable) {
		isEnableHazelcast = enable;
	}

	private ShinobiCacheFactory() {
	}
}
