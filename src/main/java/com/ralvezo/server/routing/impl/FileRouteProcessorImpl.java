/*
 * Maps request paths onto files under ServerConfig.ROOT_DIR and builds full 200 responses.
 * ContentTypeHelperImpl picks the headers from the path. ApiRouteProcessorImpl also uses the
 * static getResponse for API bodies. The query string is dropped first, "/" becomes the default
 * page, and a path that is not a regular file gets an empty 404. The payload overload ignores the
 * body and serves the same file.
 */
package com.ralvezo.server.routing.impl;

import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.handler.helper.ContentTypeHelper;
import com.ralvezo.server.handler.helper.impl.ContentTypeHelperImpl;
import com.ralvezo.server.routing.RouteProcessor;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the files under ROOT_DIR; "/" gives DEFAULT_PAGE and a missing file gives 404.
 */
public class FileRouteProcessorImpl implements RouteProcessor {

	private static final ContentTypeHelper contentTypeHelper = new ContentTypeHelperImpl();

	@Override
	public HttpResponse getResponse(HttpRequest request) throws IOException {
		String contextPath = request.uri().split("\\?")[0];
		if ("/".equals(contextPath))
			contextPath = "/" + ServerConfig.DEFAULT_PAGE;
		// ROOT_DIR ends with "/", so the path is appended without its leading one.
		Path file = Paths.get(ServerConfig.ROOT_DIR + contextPath.substring(1));
		// Directories and missing paths both fail this check, so "/missing.html" gets a 404 before
		// any read.
		if (!Files.isRegularFile(file))
			return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
		return getResponse(contextPath, Files.readAllBytes(file));
	}

	@Override
	public HttpResponse getResponse(HttpRequest request, String payload) throws IOException {
		return getResponse(request);
	}

	/**
	 * 200 with the content and the headers ContentTypeHelperImpl picks for contextPath.
	 */
	static FullHttpResponse getResponse(String contextPath, byte[] content) {
		// wrappedBuffer wraps the array without copying it, so the array must not be changed after
		// this.
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(content));
		contentTypeHelper.processContentType(response, contextPath);
		// The whole body is sent at once, so the array length is the Content-Length.
		HttpUtil.setContentLength(response, content.length);
		return response;
	}
}
