/*
 * Checks which startup services a server start runs. LocalService, from LOCAL_STARTUP_SERVICE,
 * runs on each start. SharedService, from STARTUP_SERVICE, runs only when
 * IS_STARTUP_SERVICE_ENABLED is true, and a system property of that name outranks the config. A
 * Hazelcast member stays off with HAZELCAST_PORT 0 and listens when given a real port. The
 * counters are read right after start returns, so the assertions rely on the services having run
 * by then.
 */
package com.ralvezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.Hazelcast;
import com.ralvezo.TestServer;
import com.shinobiutil.caching.ShinobiCacheFactory;

import org.junit.Test;

public class StartupTest {

	public static class LocalService {
		/**
		 * Static, so the test can read the count whatever instance the server creates from the
		 * class name.
		 */
		static int runs;

		public void run() {
			runs++;
		}
	}

	public static class SharedService {
		static int runs;

		public void run() {
			runs++;
		}
	}

	/** Starts a server whose config enables the shared services or not; returns the runs of each. */
	private static String runs(String enabled) throws Exception {
		LocalService.runs = 0;
		SharedService.runs = 0;
		TestServer.start("LOCAL_STARTUP_SERVICE=" + LocalService.class.getName() + "#run",
				"STARTUP_SERVICE=" + SharedService.class.getName() + "#run", "IS_STARTUP_SERVICE_ENABLED=" + enabled);
		return LocalService.runs + " " + SharedService.runs;
	}

	@Test
	public void sharedServicesRunOnlyWhenEnabled() throws Exception {
		assertEquals("1 0", runs("false"));
		assertEquals("1 1", runs("true"));
		// The system property false overrides the config value true passed below, so only the
		// local service runs.
		System.setProperty("IS_STARTUP_SERVICE_ENABLED", "false");
		try {
			assertEquals("1 0", runs("true"));
		} finally {
			System.clearProperty("IS_STARTUP_SERVICE_ENABLED");
		}
	}

	@Test
	public void hazelcastMemberStartsOnItsPort() throws Exception {
		// Port 0 leaves Hazelcast disabled with no instance started.
		TestServer.start("IS_HAZELCAST_ENABLED=true", "HAZELCAST_PORT=0");
		assertFalse(ShinobiCacheFactory.isEnableHazelcast);
		assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());

		int port = TestServer.freePort();
		TestServer.start("IS_HAZELCAST_ENABLED=true", "HAZELCAST_PORT=" + port);
		assertTrue(ShinobiCacheFactory.isEnableHazelcast);
		TestServer.awaitListening(port);
	}
}
