/*
 * Answers API paths after dropping the query string and splitting on "/". Export paths build a new
 * instance of the registered API class and return its Excel bytes. Every other path goes to
 * ApiManager.processApi with the SNBSESSION cookie, the path after its first segment, the body,
 * and whether that segment was "authenapi". Both results are wrapped by
 * FileRouteProcessorImpl.getResponse, which picks the headers from the full path.
 */
package com.ralvezo.server.routing.impl;

import com.ralvezo.server.api.ApiManager;
import com.ralvezo.server.api.ShinobiApi;
import com.ralvezo.server.routing.RouteProcessor;
import com.shinobiutil.exception.SnbException;
import com.shinobiutil.util.ServerConst;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

/**
 * "/api/<name>/<function>" and "/authenapi/<name>/<function>" answer the registered ShinobiApi's
 * JSON; "/exportfile/excel/<name>/<function>" answers its exportExcel bytes.
 */
public class ApiRouteProcessorImpl implements RouteProcessor {

	@Override
	public HttpResponse getResponse(HttpRequest request) throws SnbException {
		return getResponse(request, null);
	}

	@Override
	public HttpResponse getResponse(HttpRequest request, String payload) throws SnbException {
		String contextPath = request.uri().split("\\?")[0];
		// "/api/user/list" splits into "", "api", "user", "list".
		String[] arr = contextPath.split("/");
		byte[] content;
		// For "/exportfile/excel/test/report", arr[3] is the API name "test" and arr[4] is the
		// function "report"; arr[2] is not checked.
		if ("exportfile".equals(arr[1])) {
			ShinobiApi api;
			try {
				// ApiManager's registered object supplies only its class, and each export gets a
				// fresh instance, so setHttpRequest state is not shared between requests.
				api = ApiManager.getApiClass(arr[3]).getClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new SnbException(e);
			}
			api.setHttpRequest(request);
			content = api.exportExcel(arr[4]);
		} else {
			// The substring drops the first segment and its slash, so "/authenapi/test/list"
			// becomes "/test/list".
			content = ApiManager.processApi(request, getSessionid(request),
					contextPath.substring(arr[1].length() + 1), payload, "authenapi".equals(arr[1]));
		}
		return FileRouteProcessorImpl.getResponse(contextPath, content);
	}

	/**
	 * The value of the SNBSESSION cookie, or null without one.
	 */
	private String getSessionid(HttpRequest request) {
		String cookies = request.headers().get(HttpHeaderNames.COOKIE);
		if (cookies != null) {
			for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookies)) {
				if (ServerConst.SNBSESSION.equals(cookie.name()))
					return cookie.value();
			}
		}
		return null;
	}
}
