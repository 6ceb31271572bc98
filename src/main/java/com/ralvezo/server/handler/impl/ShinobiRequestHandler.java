/*
 * Receives a Netty HTTP request message by message, runs the filter chain on it, and hands it to
 * the ResponseHandler. channelRead0 is the entry point: a request head outside /api and /authenapi
 * is dispatched at once. For an API head other than GET, readApi creates an
 * HttpPostRequestDecoder, and each later content chunk goes through it while
 * readHttpDataChunkByChunk and writeHttpData append form attribute values to responseContent. On
 * the last chunk the filters run again, the collected text is dispatched, and reset drops the
 * request and decoder. All of this state persists in instance fields between messages, so a
 * request's head and its chunks must reach the same instance.
 */
package com.ralvezo.server.handler.impl;

import com.ralvezo.server.filter.ShinobiFilterChainManager;
import com.ralvezo.server.handler.RequestHandler;
import com.ralvezo.server.handler.ResponseHandler;
import com.shinobiutil.exception.SnbException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShinobiRequestHandler extends SimpleChannelInboundHandler<HttpObject> implements RequestHandler {
	private static final Logger logger = LogManager.getLogger(ShinobiRequestHandler.class);

	private ResponseHandler responseHandler;
	private HttpRequest request;
	private HttpData partialContent;
	private String bodyParam;
	/**
	 * Holds the joined attribute values of the current API request; readApi clears it when a new
	 * API head arrives, and it is sent as the body on dispatch.
	 */
	private final StringBuilder responseContent = new StringBuilder();
	/**
	 * Shared by all instances; with MINSIZE, small form values stay in memory and larger ones go
	 * to temporary disk files, which channelInactive removes through cleanFiles.
	 */
	private static final HttpDataFactory factory = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE);
	private HttpPostRequestDecoder decoder;
	/**
	 * Counts every message read on this handler, only for trace logging.
	 */
	private int loadCount = 0;
	/**
	 * Once a filter rejects a request this stays false, so every later message on this handler
	 * just closes the channel.
	 */
	private boolean requestChainValid = true;

	public ShinobiRequestHandler(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (decoder != null) {
			// Deletes temporary files the decoder may still hold when the connection ends
			// mid-request.
			decoder.cleanFiles();
		}
	}

	@Override
	public void processRequest(HttpRequest req, ChannelHandlerContext ctx) {
	    // Any failure in the response handler closes the connection instead of reaching Netty's
	    // exception path.
	    try {
	    	logger.trace("processRequest 1");
	    	responseHandler.processRequest(req, ctx);
	    } catch (Exception e) {
	    	logger.catching(Level.TRACE, e);
	    	ctx.channel().close();
	    }
	}

	public void processRequest(HttpRequest req, String bodyParam, ChannelHandlerContext ctx) {
		try {
	    	logger.trace("processRequest 2");
			// The body sent is responseContent, the attribute values collected by writeHttpData;
			// the bodyParam argument is not read.
			responseHandler.processRequest(req, responseContent.toString(), ctx);
	    } catch (Exception e) {
	    	logger.catching(Level.TRACE, e);
	    	ctx.channel().close();
	    }
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
		try {
		    if(!requestChainValid) {
		    	ctx.close();
		    	return;
		    }
			logger.trace(loadCount++);

			if (msg instanceof HttpRequest) {
				request = (HttpRequest) msg;
				if (!checkFilter(request, ctx)) {
					return;
				}
				// A malformed URI throws URISyntaxException, caught below, which closes the
				// channel.
				URI uri = new URI(request.uri());
			    // Paths outside /api and /authenapi are answered from the head alone, with no
			    // decoder; the rest of their request is not dispatched again.
			    if (!uri.getPath().startsWith("/api") && !uri.getPath().startsWith("/authenapi")) {
			    	processRequest(request, ctx);
					return;
			    } 
			    // For non-GET methods this creates the decoder; for GET it only clears
			    // responseContent and leaves decoder null.
			    readApi(ctx, msg);
			}

	        // Once a decoder exists, later messages are treated as body content until the last
	        // chunk completes the request.
	        if (decoder != null) {
	        	logger.trace("processRequest decoder != null");
	        	if (msg instanceof HttpContent) {
	        		// New chunk is received
	        		HttpContent chunk = (HttpContent) msg;
	        		try {
	        			// A decode error drops the request state and closes the connection.
	        			decoder.offer(chunk);
	        		} catch (HttpPostRequestDecoder.ErrorDataDecoderException e1) {
	        			logger.catching(Level.TRACE, e1);
	        			reset();
	        			ctx.channel().close();
	        			return;
	        		}
	        		logger.trace("readHttpDataChunkByChunk()");
	        		// read chunk by chunk (minimize memory usage due to Factory)
	        		readHttpDataChunkByChunk();
	        		// Only the last chunk completes the request; earlier chunks just add their
	        		// attributes to responseContent.
	        		if (chunk instanceof LastHttpContent) {
	        			logger.trace("procesRequest chunk");
	        			// Filters run a second time before dispatch; reset is only reached when
	        			// they pass.
	        			if (checkFilter(request, ctx)) {
	        				logger.trace("do processRequest 2");
	        				processRequest(request, bodyParam, ctx);
	        				reset();
	        			}
	        		} else {
	        			logger.trace("chunk not instanceof LastHttpContent");
	        		}
            
	        	} else {
	        		logger.trace("msg not instanceof HttpContent");
	        	}     
	        } else if (msg instanceof HttpRequest) {
	            // Without a decoder only the request head is dispatched; its content is not.
	            logger.trace("processRequest decoder = null"); 
				// A GET API request is answered here: readApi cleared responseContent, so the body
				// sent is empty.
				if (checkFilter(request, ctx)) {
					processRequest(request, bodyParam, ctx);
				}
	        }
	    } catch (Exception e) {
	    	logger.catching(Level.TRACE, e);
	    	ctx.channel().close();
	    }
	}

	/**
	 * Returns false when the filter chain rejects the request by throwing SnbException; it then
	 * marks the handler invalid and closes the channel.
	 */
	private boolean checkFilter(HttpRequest request, ChannelHandlerContext ctx) {
		try {
			logger.trace("begin filter " + request.uri());
			ShinobiFilterChainManager.filter(request);
			logger.trace("pass filter");
			return true;
		} catch (SnbException e) {
			logger.catching(Level.TRACE, e);
			requestChainValid = false;
			ctx.close();
			return false;
		}
	}

	private void readApi(final ChannelHandlerContext ctx, final HttpObject msg) {
	    responseContent.setLength(0);
	     HttpMethod method = request.method();
		if (method.equals(HttpMethod.GET)) {
			return;
		}
		try {
			// On an ErrorDataDecoderException the decoder stays null, so channelRead0 dispatches
			// the head without a body.
			decoder = new HttpPostRequestDecoder(factory, request);
		} catch (HttpPostRequestDecoder.ErrorDataDecoderException e1) {
			logger.catching(Level.TRACE, e1);
		}
	}

	/**
	 * Expects decoder to be non-null; both callers reach it only after decoder.offer has run.
	 */
	private void reset() {
	    request = null;
	    // destroy the decoder to release all resources
	    decoder.destroy();
	    decoder = null;
	}

	/**
	 * Reads the request chunk by chunk and collects the attribute values
	 */
	private void readHttpDataChunkByChunk() {
	    try {
	        // Drains every attribute the decoder has completed so far; next throws
	        // EndOfDataDecoderException at the end of the body, which is caught as a normal stop.
	        while (decoder.hasNext()) {
	            InterfaceHttpData data = decoder.next();
	            if (data != null) {
	                // check if current HttpData was previously set as partial
	                if (partialContent == data) {
	                	logger.info(" 100% (FinalSize: " + partialContent.length() + ")");
	                    partialContent = null;
	                }
	                // new value
	                writeHttpData(data);
	            }
	        }
	    } catch (HttpPostRequestDecoder.EndOfDataDecoderException e1) {
	    	logger.catching(Level.TRACE, e1);
	    }
	}
	
	private void writeHttpData(InterfaceHttpData data) {
	    // Only form attributes are kept; file uploads and other data types are ignored. Values are
	    // appended with no separator, so a=1 and b=2 give the body text 12.
	    if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
	        Attribute attribute = (Attribute) data;
	        String value;
	        try {
	            value = attribute.getValue();
	        } catch (IOException e1) {
	        	// An unreadable value is skipped and reading goes on with the next attribute.
	        	return;
	        }
	        responseContent.append(value);
	    } 
	}

	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Logs the collected body text with the error, then closes the connection.
		logger.log(Level.TRACE, responseContent.toString(), cause);
		ctx.channel().close();
	}
}
