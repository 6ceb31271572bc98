/*
 * Builds each upload-port connection's pipeline: bytes are decoded into HTTP request parts, passed
 * to a new FileUploadHandlerImpl2, and its responses are encoded back to bytes.
 */
package com.ralvezo.server;

import com.ralvezo.server.handler.impl.FileUploadHandlerImpl2;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

public class FileUploadServerInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline p = ch.pipeline();
		p.addLast(new HttpRequestDecoder());
		// The encoder sits before the handler, so responses the handler writes pass through it on
		// the way out.
		p.addLast(new HttpResponseEncoder());
		// The upload handler keeps per-request state, so each channel gets its own.
		p.addLast(new FileUploadHandlerImpl2());
	}

}
