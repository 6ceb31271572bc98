/*
 * Builds the pipeline for each accepted HTTP connection. Requests are decoded and aggregated into
 * full messages, responses are compressed and encoded, and complete requests go to
 * RequestHandlerImpl2.
 */
package com.ralvezo.server;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.handler.RequestHandler;
import com.ralvezo.server.handler.impl.RequestHandlerImpl2;
import com.ralvezo.server.handler.impl.ResponseHandlerImpl;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

public class HttpServerInitializer extends ChannelInitializer<SocketChannel>  {
	
	private RequestHandler requestHandler;
	/**
	 * Copied when this class initializes, so the value must be set in ServerConfig before the
	 * first initializer is created.
	 */
	private static final int MAX_POST_SIZE = ServerConfig.MAX_POST_SIZE;
	
	public HttpServerInitializer(RequestHandler reqHanlder) {
		this.requestHandler = reqHanlder;
	}
	
	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline p = ch.pipeline();
		// Outbound writes pass the handlers from last to first, so the compressor acts on a
		// response before HttpResponseEncoder turns it into bytes.
		p.addLast(new HttpRequestDecoder());
		p.addLast(new HttpResponseEncoder());
		// A request whose body exceeds MAX_POST_SIZE is rejected by the aggregator instead of
		// being passed on.
		p.addLast("aggregator", new HttpObjectAggregator(MAX_POST_SIZE));
		// Level 1 is the fastest and weakest compression.
		p.addLast("deflater", new HttpContentCompressor(1)); //gzip
		p.addLast(new RequestHandlerImpl2(new ResponseHandlerImpl()));
	}
	
	

}
