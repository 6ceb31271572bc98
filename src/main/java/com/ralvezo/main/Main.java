package com.ralvezo.main;

import com.ralvezo.server.HttpServer;
import com.ralvezo.server.HttpServerImpl;

public class Main {
	
	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		HttpServer server = new HttpServerImpl(7979);
		// Blocks until the server channels close, then returns after the event loops are shut
		// down.
		server.start();
	}

}
