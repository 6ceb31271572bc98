/*
 * Checks server startup. The upload port answers HTTP with 400 off its paths and 405 for a GET to
 * /uploadimage. HttpServerImpl listens on the port it is given. An unloadable API_MAPPING class
 * makes start throw IllegalStateException. Loading config without a webdir property fails with a
 * message naming -Dwebdir.
 */
package com.ralvezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralvezo.TestServer;
import com.ralvezo.server.HttpServerImpl;
import com.ralvezo.server.config.ServerConfig;

import org.junit.Test;

public class MainTest {

	@Test
	public void startedServerListensOnUploadPort() throws Exception {
		TestServer.start();
		assertEquals(400, TestServer.get(ServerConfig.UPLOADFILE_PORT, "/x").statusCode());
		assertEquals(405, TestServer.get(ServerConfig.UPLOADFILE_PORT, "/uploadimage").statusCode());
	}

	@Test
	public void serverListensOnTheConstructorPort() throws Exception {
		TestServer.loadConfig();
		int port = TestServer.freePort();
		Thread server = new Thread(() -> new HttpServerImpl(port).start());
		server.setDaemon(true);
		server.start();
		TestServer.awaitListening(port);
	}

	/**
	 * The timeout fails the test if start blocks instead of throwing.
	 */
	@Test(timeout = 20000)
	public void startStopsWhenALoaderFails() throws Exception {
		TestServer.loadConfig("API_MAPPING=missing#com.example.Missing");
		assertThrows(IllegalStateException.class, () -> new HttpServerImpl(ServerConfig.HTTP_PORT).start());
	}

	@Test
	public void loadConfigWithoutWebdirStops() throws Exception {
		System.setProperty("config", TestServer.writeConfig().toString());
		// Cleared because an earlier test may have set webdir, and loadConfig would use it.
		System.clearProperty("webdir");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, ServerConfig::loadConfig);
		assertEquals("cannot find any webdir. Use -Dwebdir=webdirlocation", e.getMessage());
	}
}
