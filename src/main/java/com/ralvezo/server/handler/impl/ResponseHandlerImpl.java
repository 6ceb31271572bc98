/*
 * Finds the route processor for a request's trimmed URI through RouteProcessorManager, asks it for
 * an HttpResponse, with the body string in the POST variant, and writes that response. Both
 * variants catch every Exception, log it at TRACE and close the channel without replying, so the
 * declared IOException does not escape from these bodies.
 */
package com.ralvezo.server.handler.impl;

import com.ralvezo.server.handler.ResponseHandler;
import com.ralvezo.server.routing.RouteProcessorManager;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseHandlerImpl implements ResponseHandler {

  private Logger logger = LogManager.getLogger(ResponseHandlerImpl.class);
  @Override
  public void processRequest(HttpRequest req, ChannelHandlerContext ctx) throws IOException {
    try {
      // The URI includes any query string, and only surrounding whitespace is trimmed before the
      // lookup.
      HttpResponse response = RouteProcessorManager.getRoute(req.uri().trim()).getResponse(req);
      processResponse(req, response, ctx);
    } catch (Exception e) {
      logger.catching(Level.TRACE, e);
      ctx.close();
    }
  }

  @Override
  public void processRequest(HttpRequest req, String bodyParam, ChannelHandlerContext ctx) throws IOException {
    try {
      HttpResponse response = RouteProcessorManager.getRoute(req.uri().trim()).getResponse(req, bodyParam);
      processResponse(req, response, ctx);
    } catch (Exception e) {
      logger.catching(Level.TRACE, e);
      ctx.close();
    }
  }

  private void processResponse(HttpRequest req, HttpResponse response, ChannelHandlerContext ctx) {
    // Keep-alive is read from the request, but either branch closes the channel once the write
    // completes, so each connection carries one response.
    boolean keepAlive = HttpUtil.isKeepAlive(req);
    if (!keepAlive) {
      ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    } else {
      ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
  }
}
