/*
 * Starts the server over a temporary web directory with TestApi under "test" for /api, AuthenApi
 * for /authenapi, and TestFilter on /authenapi, then checks the HTTP port end to end. TestApi
 * returns its class name, function, session and body as JSON, so each answer shows which mapping
 * served it and what routing passed in. Static files, API calls, Excel export and filter failures
 * are covered. Filter failures redirect page requests and answer form posts with a fail JSON.
 */
package com.ralvezo.server.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralvezo.TestServer;
import com.ralvezo.server.api.ApiManager;
import com.ralvezo.server.api.ShinobiApi;
import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.exception.SnbErrorCode;
import com.ralvezo.server.filter.ShinobiFilter;
import com.shinobiutil.exception.SnbException;

import io.netty.handler.codec.http.HttpRequest;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class RouteTest {

	/**
	 * Written to pic.png and compared byte for byte with the served body.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	/** Answers which registration served it, with what it was given. */
	public static class TestApi implements ShinobiApi {
		private String bodyParam;

		public String getContent(String sessionid, String actionName) {
			return doGetContent(sessionid, actionName);
		}

		public String doGetContent(String sessionid, String actionName) {
			// String.valueOf turns a missing session or body into "null", because Map.of rejects
			// null values.
			return new Gson().toJson(Map.of("api", getClass().getSimpleName(), "function", actionName,
					"session", String.valueOf(sessionid), "body", String.valueOf(bodyParam)));
		}

		public void setBodyParam(String bodyParam) {
			this.bodyParam = bodyParam;
		}

		public void setHttpRequest(HttpRequest request) {
		}

		public HttpRequest getHttpRequest() {
			return null;
		}

		public void setContextPath(String contextPath) {
		}

		public byte[] exportExcel(String functionName) {
			return ("excel:" + functionName).getBytes();
		}
	}

	/**
	 * Behaves the same; only the class name differs, so answers show whether /authenapi used its
	 * own mapping.
	 */
	public static class AuthenApi extends TestApi {
	}

	/** No cookie: session error; a "forbidden" function: permission error. */
	public static class TestFilter implements ShinobiFilter {
		public void filter(HttpRequest request) throws SnbException {
			// The permission check comes before the cookie check, so a forbidden path reports the
			// permission error first.
			if (request.uri().endsWith("/forbidden"))
				throw new SnbException(SnbErrorCode.VIOLATE_PERMISSION);
			if (!request.headers().contains("Cookie"))
				throw new SnbException(SnbErrorCode.SNBSESSION_NOT_FOUND);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Path webdir = Files.createTempDirectory("web");
		// Copied because "/" must serve this page, and the test compares it with the original.
		Files.copy(Paths.get("web/intro.html"), webdir.resolve("intro.html"));
		Files.write(webdir.resolve("pic.png"), PNG);
		System.setProperty("webdir", webdir.toString());
		TestServer.start("API_MAPPING=test#" + TestApi.class.getName(),
				"AUTHEN_API_MAPPING=test#" + AuthenApi.class.getName(),
				"FILTER_MAPPING=" + TestFilter.class.getName() + "#/authenapi");
	}

	private static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
		// Every call sends the cookie SNBSESSION=s1, so filtered calls pass the session check.
		return TestServer.client().send(TestServer.request(ServerConfig.HTTP_PORT, path)
				.header("Cookie", "SNBSESSION=s1").header("Content-Type", contentType)
				.method(method, BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
	}

	@Test
	public void servesWebdirFiles() throws Exception {
		HttpResponse<String> page = TestServer.get(ServerConfig.HTTP_PORT, "/");
		assertEquals(200, page.statusCode());
		assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").get());
		assertEquals(Files.readString(Paths.get("web/intro.html")), page.body());

		// The query string must not change which file is served.
		HttpResponse<byte[]> png = TestServer.client().send(TestServer.request(ServerConfig.HTTP_PORT, "/pic.png?v=1").build(),
				BodyHandlers.ofByteArray());
		assertEquals("image/png", png.headers().firstValue("Content-Type").get());
		assertArrayEquals(PNG, png.body());

		assertEquals(404, TestServer.get(ServerConfig.HTTP_PORT, "/missing.html").statusCode());
	}

	@Test
	public void callsRegisteredApis() throws Exception {
		// The query is cut before routing, so the function is "list"; with no body set, the body
		// reads "null".
		HttpResponse<String> get = send("GET", "/api/test/list?page=2", "text/plain", "");
		assertEquals("application/json; charset=utf-8", get.headers().firstValue("Content-Type").get());
		assertEquals(Map.of("api", "TestApi", "function", "list", "session", "s1", "body", "null"),
				new Gson().fromJson(get.body(), Map.class));

		// The POST's JSON body reaches setBodyParam unchanged and comes back escaped inside the
		// answer.
		assertTrue(send("POST", "/api/test/save", "application/json", "{\"a\":1}").body()
				.contains("\"body\":\"{\\\"a\\\":1}\""));
		assertTrue(send("GET", "/authenapi/test/list", "text/plain", "").body().contains("\"api\":\"AuthenApi\""));
		// An unknown API name fails inside ApiManager itself, even with no request object.
		assertThrows(SnbException.class, () -> ApiManager.processApi(null, "s1", "/unknown/list", null, false));
	}

	@Test
	public void exportsExcel() throws Exception {
		HttpResponse<String> export = send("GET", "/exportfile/excel/test/report", "text/plain", "");
		// The exported bytes come back as the body with an attachment header for export.xlsx.
		assertEquals("excel:report", export.body());
		assertEquals("attachment; filename=export.xlsx", export.headers().firstValue("Content-Disposition").get());
	}

	@Test
	public void filterErrorsRedirectOrFail() throws Exception {
		HttpResponse<String> noSession = TestServer.get(ServerConfig.HTTP_PORT, "/authenapi/test/list");
		// With no cookie the filter raises the session error, and a GET turns that into a redirect
		// to the login page; a bare /authenapi with a query gets the same.
		assertEquals(302, noSession.statusCode());
		assertEquals("/page/login", noSession.headers().firstValue("Location").get());
		assertEquals("/page/login", TestServer.get(ServerConfig.HTTP_PORT, "/authenapi?x=1").headers().firstValue("Location").get());

		HttpResponse<String> formPost = send("POST", "/authenapi/test/forbidden", "application/x-www-form-urlencoded", "a=1");
		// A form post gets 200 and a fail JSON naming the path instead of a redirect.
		assertEquals(200, formPost.statusCode());
		assertEquals(Map.of("result", "fail", "content", "permission access /authenapi/test/forbidden",
				"message", "permission access /authenapi/test/forbidden"), new Gson().fromJson(formPost.body(), Map.class));

		HttpResponse<String> page = send("GET", "/authenapi/test/forbidden", "text/plain", "");
		// A page request with a permission error is redirected to /page/permission followed by the
		// requested path.
		assertEquals(302, page.statusCode());
		assertEquals("/page/permission/authenapi/test/forbidden", page.headers().firstValue("Location").get());
	}
}
