/*
 * Builds replies to an HTTP request on a channel; the second overload also takes a JSON string for
 * the reply, and both may throw IOException.
 */
package com.ralvezo.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.io.IOException;

public interface ResponseHandler
{
    void processRequest( HttpRequest request ,
                         ChannelHandlerContext ctx )
        throws IOException;
    
    void processRequest( HttpRequest request ,
                         String json ,
                         ChannelHandlerContext ctx )
        throws IOException;
    
}
