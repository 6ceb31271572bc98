/*
 * Checks the headers ContentTypeHelperImpl sets from the path alone. An image extension gets its
 * type plus browser caching and an ETag, and an extensionless page gets HTML with caching. An API
 * path gets JSON with no caching, and "/page/login" gets HTML marked private.
 */
package com.ralvezo.server.handler.helper.impl;

import static org.junit.Assert.assertEquals;

import com.ralvezo.server.config.ServerConfig;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Arrays;

import org.junit.Test;

public class ContentTypeHelperImplTest {

	/** Content-Type, Cache-Control and ETag set for the path. */
	private static String headers(String path) {
		DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		new ContentTypeHelperImpl().processContentType(response, path);
		HttpHeaders headers = response.headers();
		// Joins the three values into one string, with "null" for an unset header, so each case is
		// one comparison.
		return Arrays.asList(headers.get("Content-Type"), headers.get("Cache-Control"), headers.get("ETag")).toString();
	}

	@Test
	public void headersFollowExtensionOrPathPrefix() {
		String cache = ServerConfig.BROWSER_CACHE_CONTROL;
		assertEquals("[image/png, " + cache + ", " + ServerConfig.BROWSER_ETAG + "]", headers("/img/logo.png"));
		// A dot in a directory name does not count as an extension; the page is still HTML.
		assertEquals("[text/html; charset=utf-8, " + cache + ", null]", headers("/v1.2/page"));
		assertEquals("[application/json; charset=utf-8, null, null]", headers("/authenapi/user/list"));
		assertEquals("[text/html; charset=utf-8, private, null]", headers("/page/login"));
	}
}
