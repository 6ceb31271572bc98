/*
 * Takes each fully aggregated HTTP request, runs it through ShinobiFilterChainManager and hands
 * GET and POST requests to the injected ResponseHandler. Any exception from filtering or handling
 * is sorted by its message. Cookie and session errors redirect to the login page. A permission
 * error gets a JSON failure body for form-encoded requests and a redirect to a permission page
 * otherwise. Any other error, a request that failed to decode, or another method closes the
 * connection without a reply.
 */
package com.ralvezo.server.handler.impl;

import com.google.gson.Gson;
import com.ralvezo.server.exception.SnbErrorCode;
import com.ralvezo.server.filter.ShinobiFilterChainManager;
import com.ralvezo.server.handler.ResponseHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestHandlerImpl2 extends SimpleChannelInboundHandler<FullHttpRequest> {

  private static final Logger logger = LogManager.getLogger(RequestHandlerImpl2.class);
  private final ResponseHandler responseHandler;

  public RequestHandlerImpl2(ResponseHandler resHandler) {
    this.responseHandler = resHandler;
  }

  /**
   * Flushes any responses written without a flush during the read batch.
   */
  public void channelReadComplete(ChannelHandlerContext ctx) {
    ctx.flush();
  }
  @Override
  public void channelRead0(ChannelHandlerContext ctx, final FullHttpRequest msg) {
    // The request could not be parsed, so it is dropped without a reply.
    if (!msg.decoderResult().isSuccess()) {
      ctx.close();
      return;
    }
    try {
      // Filtering must come first; a filter rejects the request by throwing an exception whose
      // message is one of the SnbErrorCode values checked below.
      ShinobiFilterChainManager.filter(msg);
      processRequest(msg, ctx);
    } catch (Exception e) {
      logger.catching(Level.TRACE, e);
      // An exception without a message, such as a NullPointerException, gives "null" and closes.
      String message = String.valueOf(e.getMessage());
      if (message.equals(SnbErrorCode.COOKIE_NOT_FOUND.getValue()) ||
              message.equals(SnbErrorCode.SNBSESSION_INVALID.getValue()) ||
              message.equals(SnbErrorCode.SNBSESSION_NOT_FOUND.getValue())) {
        sendRedirect(ctx, "/page/login");
      } else if (message.equals(SnbErrorCode.VIOLATE_PERMISSION.getValue())) {
        String contentType = msg.headers().get("Content-type"); // contetnt-tpye 찾기 - 요청이 ajax인지
        // Only form-encoded requests are treated as script calls; they get status 200 with a JSON
        // body instead of a redirect.
        if ("application/x-www-form-urlencoded".equals(contentType)) { // ajax일때
            Gson gson = new Gson();
            ApiResponseJson apiResponseJson = new ApiResponseJson("fail", "permission access " + msg.uri(), "permission access " + msg.uri());
            String content = gson.toJson(apiResponseJson);
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(content.getBytes()));
            ctx.channel().writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        } else {
          // Example: a request for "/admin/list" is redirected to "/page/permission/admin/list".
          sendRedirect(ctx, "/page/permission" + msg.uri());
        }
      } else {
        ctx.close();
      }
    }
  }

  private static void sendRedirect(ChannelHandlerContext ctx, String newUri) {
    // A 302 response with an empty body; the browser follows the LOCATION header.
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND);
    response.headers().set("LOCATION", newUri);
    // Close the connection as soon as the redirect is sent.
    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
  }
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    cause.printStackTrace();
    // Reached for errors outside channelRead0's own catch; the stack trace goes to standard error,
    // not the logger.
    ctx.close();
  }

  public void processRequest(FullHttpRequest req, ChannelHandlerContext ctx) {
    try {
      // GET is handled without a body; POST passes its content decoded as UTF-8.
      if (req.method().equals(HttpMethod.GET)) {
        responseHandler.processRequest(req, ctx);
      } else if (req.method().equals(HttpMethod.POST)) {
        ByteBuf data = req.content();
        if (data != null) {
          logger.trace(data.toString(StandardCharsets.UTF_8));
          responseHandler.processRequest(req, data.toString(StandardCharsets.UTF_8), ctx);
        } else {
          responseHandler.processRequest(req, ctx);
        }
      } else {
        // Methods other than GET and POST, such as PUT or DELETE, are closed without a response.
        ctx.close();
      }
    } catch (IOException e) {
      logger.catching(Level.TRACE, e);
      ctx.close();
    }
  }
}
