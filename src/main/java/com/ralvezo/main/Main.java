/*
 * Entry point that loads the server configuration before reading the HTTP port from it, then
 * starts the server, which blocks while its listeners are open.
 */
package com.ralvezo.main;

import com.ralvezo.server.HttpServer;
import com.ralvezo.server.HttpServerImpl;
import com.ralvezo.server.config.ServerConfig;

import java.io.IOException;

public class Main {
	
	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		ServerConfig.loadConfig();
		HttpServer server = new HttpServerImpl(ServerConfig.HTTP_PORT);
		server.start();
	}

}
