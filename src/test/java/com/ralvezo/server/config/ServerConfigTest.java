/*
 * Checks that ServerConfig.loadConfig converts strings to each field's type (int, long, and
 * boolean from "TRUE"). It also checks that the file named by the s3 property overrides the main
 * config, that webdir gains a trailing "/" for ROOT_DIR, and that API_MAPPING splits on "|" and
 * "#" with spaces trimmed.
 */
package com.ralvezo.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvezo.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

public class ServerConfigTest {

	@Test
	public void loadConfigFillsFieldsByTypeAndS3FileWins() throws Exception {
		Path s3 = Files.createTempFile("s3", ".properties");
		Files.writeString(s3, "BUCKET_IMAGE=from-s3\n");
		System.setProperty("config", TestServer.writeConfig("MAX_POST_SIZE=1234", "SESSION_TIMEOUT=99",
				"CHECK_AUTHORIZATION=TRUE", "BUCKET_IMAGE=from-config", "API_MAPPING= a#x.A | b#x.B ").toString());
		System.setProperty("s3", s3.toString());
		System.setProperty("webdir", "some/dir");
		ServerConfig.loadConfig();
		assertEquals(1234, ServerConfig.MAX_POST_SIZE);
		assertEquals(99L, ServerConfig.SESSION_TIMEOUT);
		assertTrue(ServerConfig.CHECK_AUTHORIZATION);
		assertEquals("from-s3", ServerConfig.BUCKET_IMAGE);
		assertEquals("some/dir/", ServerConfig.ROOT_DIR);
		assertEquals(Map.of("a", "x.A", "b", "x.B"), ServerConfig.getApis());
	}
}
