package com.jalrorel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Utils.httpRequest over javax.microedition.io against a server of the test's own on 127.0.0.1;
 * the server answers "method header body", or 404 under /missing.
 */
public class UtilsHttpTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final InputStream in = ex.getRequestBody();
				// The whole request body is read before answering, so the reply holds all of it.
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				// getFirst gives null for a missing header, and the string join turns that into
				// the text "null".
				final byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Id") + " " + body).getBytes("UTF-8");
				// The length sent is the exact byte count, so the client gets a fixed-length body.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndPost() throws IOException {
		// No headers and a null body give "GET", then "null" for the absent X-Id, then an empty
		// body: "GET null " with a trailing space.
		assertArrayEquals("GET null ".getBytes(), Utils.httpRequest(base + "/props", "GET", null));
		assertArrayEquals("POST 5 {\"a\":1}".getBytes(),
				Utils.httpRequest(base + "/events", "POST", "{\"a\":1}".getBytes(), new String[][] { { "X-Id", "5" } }));
	}

	@Test
	public void failures() {
		try {
			Utils.httpRequest(base + "/missing", "GET", null);
			fail();
		} catch (IOException e) {
			// A status that is not a success becomes an IOException whose message is "HTTP "
			// followed by the code.
			assertEquals("HTTP 404", e.getMessage());
		}
		try {
			// A file: URL is refused with an IOException as well; its message is not checked.
			Utils.httpRequest("file:///etc/hosts", "GET", null);
			fail();
		} catch (IOException e) {
		}
	}
}
