/*
 * Netty inbound channel handler that also handles a decoded HTTP request with its channel context.
 */
package com.ralvezo.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.handler.codec.http.HttpRequest;

public interface RequestHandler extends ChannelInboundHandler
{
    void processRequest( HttpRequest request ,
                         ChannelHandlerContext ctx );
}
