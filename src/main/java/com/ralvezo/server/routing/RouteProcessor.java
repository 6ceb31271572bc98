package com.ralvezo.server.routing;

import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.IOException;

/**
 * Interface cho các router
 */
public interface RouteProcessor {
	/**
	 * 
	 * @param request
	 * @return HttpResponse
	 * @throws IOException
	 * @throws SnbException
	 */
	HttpResponse getResponse(HttpRequest request) throws IOException, SnbException;
	/**
	 * 
	 * @param request
	 * @param payload
	 * @return HttpResponse
	 * @throws SnbException 
	 * @throws IOException 
	 */
	HttpResponse getResponse(HttpRequest request, String payload) throws SnbException, IOException ;
}
