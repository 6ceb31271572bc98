/*
 * Builds each WebSocket-port connection's pipeline. The HTTP codec and aggregator turn the
 * handshake into one full request. WebSocketServerProtocolHandler completes the upgrade on
 * /websocket and handles control frames. ShinobiWebSocketHandler then gets the data frames.
 */
package com.ralvezo.server;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.handler.impl.ShinobiWebSocketHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

public class ShinobiWebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

	private static final String WEBSOCKET_PATH = "/websocket";

	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline p = ch.pipeline();
		p.addLast(new HttpServerCodec());
		// Caps one aggregated request at MAX_POST_SIZE bytes.
		p.addLast(new HttpObjectAggregator(ServerConfig.MAX_POST_SIZE));
		p.addLast(new WebSocketServerProtocolHandler(WEBSOCKET_PATH));
		p.addLast(new ShinobiWebSocketHandler());
	}

}
