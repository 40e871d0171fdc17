/*
 * Serves every path through one responder on a free local port, logging each request before the
 * responder sees it and closing each exchange whatever happens. reply sends a status and body;
 * await lets main-thread callbacks run while a test waits.
 */
package x.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server on 127.0.0.1 for the tests, and a wait that runs the main looper meanwhile.
 */
public class TestServer {

	public interface Responder {
		void respond(HttpExchange exchange, byte[] body) throws Exception;
	}

	/** "METHOD /path?query" of each request, in the order they arrived. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer http;

	public TestServer(Responder responder) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each open request its own thread, so a handler that blocks does not
		// hold up the others.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			try {
				// The body is read before the log line is added, so a logged request has been
				// fully received; responder errors are printed and the exchange still closes.
				byte[] body = exchange.getRequestBody().readAllBytes();
				log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				responder.respond(exchange, body);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public void stop() {
		http.stop(0);
	}

	public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		// In HttpServer a length of -1 means no body, while 0 would mean a chunked one.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void reply(HttpExchange exchange, String body) throws IOException {
		reply(exchange, 200, body.getBytes("UTF-8"));
	}

	/** Runs the main looper at least once and until done holds, for ten seconds at most. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before the check runs the looper at least once, even when done already holds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
