/*
 * Handles multipart POST uploads under "/upload" on one connection, decoding the body chunk by
 * chunk and handing the file to a processor chosen by the first path segment. channelRead0 keeps
 * the request and creates an HttpPostRequestDecoder, then offers every content chunk to it.
 * readChunk drains the decoded parts, records the "session" and "fileindex" fields and processes
 * the file once it is complete and both fields are set, in whichever order they arrive.
 * sendResponse writes a plain-text reply with CORS headers and closes the channel. The fields
 * carry state between calls for one connection, so each channel needs its own instance.
 */
package com.ralvezo.server.handler.impl;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.util.upload.UploadRouteProcessorManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUploadHandlerImpl2 extends SimpleChannelInboundHandler<HttpObject> {

  private static final Logger logger = LogManager.getLogger();

  /**
   * With true, the factory keeps each decoded part on disk rather than in memory.
   */
  private HttpDataFactory factory = new DefaultHttpDataFactory(true);

  private HttpRequest httpRequest;

  private HttpPostRequestDecoder httpDecoder;

  /**
   * An empty string means the "session" field has not arrived yet; readChunk waits until it is
   * non-empty.
   */
  private String sessionid = "";

  /**
   * -1 means "fileindex" has not arrived yet; any value above -1 lets the file be processed.
   */
  private int fileindex = -1;

  private String responseContent = "";
  private FileUpload fileUpload = null;

  /**
   * Set once a response has been sent, so the file is processed and answered only once per
   * request.
   */
  private boolean isFileReady = false;
  /**
   * Holds "/" plus the first path segment and selects the upload processor.
   */
  private String contextPath = "";

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, HttpObject httpObject) throws Exception {
    if (httpObject instanceof HttpRequest) {
      httpRequest = (HttpRequest) httpObject;
      URI uri = new URI(httpRequest.uri());
      contextPath = uri.getPath();
      // Example: "/upload/photo" splits into "", "upload", "photo" and becomes "/upload"; a bare
      // "/" has length 1 and stays as it is.
      if (contextPath.length() > 1) {
        String[] arr = contextPath.split("/");
        contextPath = new StringBuilder("/").append(arr[1].trim()).toString();
      }

      // Tested on the full path, so "/upload/photo" passes here and is then routed by contextPath
      // "/upload".
      if (uri.getPath().startsWith("/upload")) {
        if (httpRequest.method() == HttpMethod.POST) {
          httpDecoder = new HttpPostRequestDecoder(factory, httpRequest);
          // A threshold of 0 discards bytes the decoder has already read right after each offer,
          // keeping its buffer small.
          httpDecoder.setDiscardThreshold(0);
        } else {
          // No decoder is created, so the body chunks that follow are skipped by the null check
          // below.
          sendResponse(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, null);
        }
      } else {
        sendResponse(ctx, HttpResponseStatus.BAD_REQUEST, null);
      }
    }
    // This check also runs in the call that just created the decoder, so a message that is both
    // request and content is offered at once.
    if (httpDecoder != null) {
      if (httpObject instanceof HttpContent) {
        HttpContent chunk = (HttpContent) httpObject;
        httpDecoder.offer(chunk);
        readChunk(ctx);
        if (chunk instanceof LastHttpContent) {
          // A form without the file, session or fileindex was never answered.
          if (!isFileReady) {
            // sendResponse must run before resetPostRequestDecoder because it reads the request's
            // Origin header, which the reset clears.
            sendResponse(ctx, HttpResponseStatus.BAD_REQUEST, null);
          }
          resetPostRequestDecoder();
        }
      }
    }
  }

  private void readChunk(ChannelHandlerContext ctx) throws IOException {
    // received data 가 remove 되는 method라 while loop안에서 조건을 비교함.
    // 한 에이젼트에서 사진 한장씩 순차적으로 보내기만 할 수 있음,
    // 한 에이젼트에서 여러장 사진 한번에 multi로 업로드 불가함.
    // 이렇게 되려면 sessionid값이나 fileindex 값이 request가 다르거나 file 갯수에 따라 다른 값이 저장되어야함.
    while (httpDecoder.hasNext()) {
      // Parts come back in the order they were decoded from the body, so the file may arrive
      // before or after the two fields.
      InterfaceHttpData data = httpDecoder.next();
      if (data != null) {
        switch (data.getHttpDataType()) {
          case Attribute:
            Attribute attribute = (Attribute)data;
            String value = attribute.getValue();
            logger.trace("Attribute Name: {}, value: {}", attribute.getName(), value);
            if (attribute.getName().equals("session")) {
              sessionid = value;
            } else if (attribute.getName().equals("fileindex")) {
              // A non-numeric value throws NumberFormatException, which leaves channelRead0 and
              // reaches exceptionCaught, closing the channel.
              fileindex = Integer.parseInt(value);
            }
            // file이 attribute보다 먼저 온 경우 여기서 파일을 처리함.
            if (!isFileReady && fileUpload != null && fileUpload.isCompleted() && !sessionid.equals("") && fileindex > -1) {
              logger.trace("check filesize {} : {}",fileUpload.length() , ServerConfig.MAX_POST_FILE_SIZE);
              // The comparison is strict, so a file exactly MAX_POST_FILE_SIZE long is rejected
              // with the over-limit message.
              if (fileUpload.length() < ServerConfig.MAX_POST_FILE_SIZE) {
                // file을 upload 처리함.
                try {
                  logger.trace("begin process upload");
                  // The processor is looked up by contextPath, e.g. "/upload", and its returned
                  // text becomes the response body.
                  responseContent = UploadRouteProcessorManager.getRoute(contextPath).processFile(sessionid, httpRequest, fileUpload, fileindex);
                  logger.trace("end process upload, reponse: {}", responseContent);
                } catch (Exception ex) {
                  logger.catching(Level.TRACE, ex);
                  // A failure is answered with status 200 and a JSON body; an exception without a
                  // message puts the text null in "content".
                  responseContent = new StringBuilder().append("{\"result\":\"fail\",\"content\":\"").append(ex.getMessage()).append("\"}").toString();
                }
              } else {
                responseContent = "{\"result\":\"fail\",\"content\":\"file size over limit\"}";
              }
              // responseContent에 담긴 내용을 client에 전송하고 channel을 close한다.
              sendResponse(ctx, HttpResponseStatus.OK, responseContent);
              // The file is handled once; later fields of the form do not upload it again.
              isFileReady = true;
            }
            break;
          case FileUpload:
            // Kept even when session or fileindex is still missing, so the Attribute branch can
            // process it when they arrive.
            fileUpload = (FileUpload)data;
            if (!isFileReady && fileUpload.isCompleted() && !sessionid.equals("") && fileindex > -1) {
              if (fileUpload.length() < ServerConfig.MAX_POST_FILE_SIZE) {
                // file을 upload 처리함.
                try {
                  logger.trace("begin process upload");
                  responseContent = UploadRouteProcessorManager.getRoute(contextPath).processFile(sessionid, httpRequest, fileUpload, fileindex);
                  logger.trace("end process upload, reponse: {}", responseContent);
                } catch (Exception ex) {
                  logger.catching(Level.TRACE, ex);
                  responseContent = new StringBuilder().append("{\"result\":\"fail\",\"content\":\"").append(ex.getMessage()).append("\"}").toString();
                }
              } else {
                responseContent = "{\"result\":\"fail\",\"content\":\"file size over limit\"}";
              }

              // responseContent에 담긴 내용을 client에 전송하고 channel을 close한다.
              sendResponse(ctx, HttpResponseStatus.OK, responseContent);
              // The file is handled once; later fields of the form do not upload it again.
              isFileReady = true;
            }
            break;
          default:
            break;
        }
      }
    }
  }
  private void sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
    // A null message becomes e.g. "Failure: 400 Bad Request", and every body gets " \r\n"
    // appended.
    String msgDesc = message;
    if (message == null) {
      msgDesc = new StringBuilder("Failure: ").append(status).toString();
    }
    msgDesc = new StringBuilder().append(msgDesc).append(" \r\n").toString();
    ByteBuf buffer = Unpooled.copiedBuffer(msgDesc, CharsetUtil.UTF_8);
    FullHttpResponse response;

    if (status.code() >= HttpResponseStatus.BAD_REQUEST.code()) {
      response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, buffer);
    } else {
      response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, buffer);
    }

    // cors 처리
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
    // The caller's Origin is echoed back only when the header is present; with credentials
    // allowed, a wildcard would not be accepted by browsers.
    if (httpRequest.headers().get("Origin") != null) {
      response.headers().set("Access-Control-Allow-Origin", httpRequest.headers().get("Origin"));
    }
    response.headers().set("Access-Control-Allow-Credentials", "true");
    response.headers().set("Access-Control-Allow-Methods", "GET, HEAD, POST, OPTIONS");
    response.headers().set("Access-Control-Allow-Headers", "Content-Type");
    response.headers().set("Access-Control-Max-Age", "86400");
    response.headers().set("date", new Date());
    response.headers().set("last-modified", new Date());

    // The channel closes once the write completes, so each connection serves a single upload
    // request.
    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
  }

  private void resetPostRequestDecoder() {
    httpRequest = null;

    // destroy releases the decoder's parts; afterwards httpDecoder must not be used, hence the
    // null that follows.
    httpDecoder.destroy();

    httpDecoder = null;
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    logger.catching(cause);
    // Closing here later triggers channelInactive, which removes any temporary upload files.
    ctx.channel().close();
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // The decoder is non-null only when the connection dropped before the last chunk, so its
    // on-disk parts are deleted here.
    if (httpDecoder != null) {
      httpDecoder.cleanFiles();
    }
  }

}
