package com.ralvezo;

import com.ralvezo.server.HttpServerImpl;
import com.ralvezo.server.config.ServerConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Starts the server by Main's steps, from config/server.properties with free ports and the given overrides. */
public final class TestServer {

	/**
	 * A new client for each use: the server closes every connection after its answer, and a shared
	 * client could send the next request on a pooled connection that is just closing.
	 */
	public static HttpClient client() {
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes the config ("KEY=value" overrides) and returns its path. */
	public static Path writeConfig(String... settings) throws IOException {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream("config/server.properties")) {
			props.load(is);
		}
		for (String key : new String[] { "HTTP_PORT", "UPLOADFILE_PORT", "WEBSOCKET_PORT" })
			props.setProperty(key, String.valueOf(freePort()));
		for (String setting : settings)
			props.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		Path config = Files.createTempFile("server", ".properties");
		try (OutputStream os = new FileOutputStream(config.toFile())) {
			props.store(os, null);
		}
		return config;
	}

	/** ServerConfig.loadConfig from the written config, with webdir "web" unless one is set. */
	public static void loadConfig(String... settings) throws Exception {
		System.setProperty("config", writeConfig(settings).toString());
		if (System.getProperty("webdir") == null)
			System.setProperty("webdir", "web");
		ServerConfig.loadConfig();
	}

	/** loadConfig, then HttpServerImpl.start() on a background thread; returns once the ports listen. */
	public static void start(String... settings) throws Exception {
		loadConfig(settings);
		Thread server = new Thread(() -> new HttpServerImpl(ServerConfig.HTTP_PORT).start());
		server.setDaemon(true);
		server.start();
		for (int port : new int[] { ServerConfig.HTTP_PORT, ServerConfig.UPLOADFILE_PORT, ServerConfig.WEBSOCKET_PORT })
			awaitListening(port);
	}

	public static void awaitListening(int port) throws InterruptedException {
		for (int tries = 0; tries < 200; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	public static HttpRequest.Builder request(int port, String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
	}

	public static HttpResponse<String> get(int port, String path) throws IOException, InterruptedException {
		return client().send(request(port, path).build(), HttpResponse.BodyHandlers.ofString());
	}

	private TestServer() {
	}
}
