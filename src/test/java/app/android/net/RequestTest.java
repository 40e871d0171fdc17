/*
 * Drives XRequest against a local TestServer and records each outcome in got, in callback order.
 * run starts one request and waits, running the main looper, until the expected number of
 * callbacks has arrived. The tests cover how parameters and bodies are sent, gzip and cookies, the
 * two cache policies, error codes and the progress listener, the size and order of the request
 * queues, and JSON parsing. tearDown resets the static progress listener and the cache and stops
 * the server, since these outlive a test.
 */
package app.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static x.android.TestServer.await;
import static x.android.TestServer.reply;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import x.android.Config;
import x.android.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/** What a listener got: "ok:body" or "fail:code", in order. */
	private final List<String> got = Collections.synchronizedList(new ArrayList<>());
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;

	private XRequest.Listener listener = new XRequest.Listener() {
		@Override
		public void onSuccess(XRequest request, String json) {
			got.add("ok:" + json);
		}

		@Override
		public void onFail(XRequest request, int error) {
			got.add("fail:" + error);
		}
	};

	@After
	public void tearDown() {
		Config.progressListener = null;
		NetUtils.clearCache();
		if (server != null)
			server.stop();
	}

	/**
	 * answers is how many callbacks this request makes; a BEFORE request with a cached body makes
	 * two. Counting from the size before keeps earlier results out.
	 */
	private void run(XRequest request, int answers) {
		int before = got.size();
		request.setOnRequestListener(listener).execute();
		await(() -> got.size() >= before + answers);
	}

	/**
	 * Takes key, value pairs in turn and keeps their order.
	 */
	private static Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void getSendsEncodedParamsAndUnzipsGzip() throws Exception {
		List<String> encodings = new ArrayList<>();
		server = new TestServer((exchange, body) -> {
			encodings.add(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write("hello gzip".getBytes("UTF-8"));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			reply(exchange, 200, zipped.toByteArray());
		});
		run(new XRequest(context, server.url("/get"), params("a", 1, "b", "x y")), 1);

		// The log line is GET /get?a=1&b=x+y; the pairs are compared as a set because their order
		// is not checked, and the space must arrive as +.
		String query = server.log.get(0).substring("GET /get?".length());
		assertEquals(new HashSet<>(Arrays.asList("a=1", "b=x+y")), new HashSet<>(Arrays.asList(query.split("&"))));
		assertEquals("gzip", encodings.get(0));
		assertEquals(Arrays.asList("ok:hello gzip"), got);
	}

	@Test
	public void sendsFormMultipartRawBodyAndDelete() throws Exception {
		List<String> bodies = new ArrayList<>();
		server = new TestServer((exchange, body) -> {
			bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(body, "UTF-8"));
			reply(exchange, "done");
		});
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file content".getBytes("UTF-8"));

		// A map is sent as a URL-encoded form for POST and PUT, a map holding byte[] or File
		// values goes as multipart, a byte[] alone is posted as application/octet-stream, and
		// DELETE carries no body.
		run(new XRequest(context, server.url("/form"), XRequest.Method.POST, params("a", 1, "b", "x y")), 1);
		run(new XRequest(context, server.url("/form"), XRequest.Method.PUT, params("a", 1, "b", "x y")), 1);
		run(new XRequest(context, server.url("/multi"), XRequest.Method.POST,
				params("a", "1", "bytes", "raw part".getBytes("UTF-8"), "file", file)), 1);
		run(new XRequest(context, server.url("/raw"), "raw body".getBytes("UTF-8")), 1);
		run(new XRequest(context, server.url("/del"), XRequest.Method.DELETE, params("a", 1)), 1);

		assertEquals(Arrays.asList("POST /form", "PUT /form", "POST /multi", "POST /raw", "DELETE /del"), server.log);
		for (int i = 0; i < 2; i++) {
			assertTrue(bodies.get(i), bodies.get(i).startsWith("application/x-www-form-urlencoded"));
			assertEquals(new HashSet<>(Arrays.asList("a=1", "b=x+y")),
					new HashSet<>(Arrays.asList(bodies.get(i).split("\\|")[1].split("&"))));
		}
		String multipart = bodies.get(2);
		assertTrue(multipart, multipart.startsWith("multipart/form-data"));
		for (String part : new String[] { "name=\"a\"", "name=\"bytes\"", "name=\"file\"", "raw part", "file content" })
			assertTrue(part, multipart.contains(part));
		assertEquals("application/octet-stream|raw body", bodies.get(3));
		// Nothing follows the separator, so the DELETE request body is empty.
		assertTrue(bodies.get(4), bodies.get(4).endsWith("|"));
		assertEquals(Collections.nCopies(5, "ok:done"), got);
	}

	@Test
	public void cookieOfOneResponseIsSentOnTheNext() throws Exception {
		List<String> cookies = new ArrayList<>();
		server = new TestServer((exchange, body) -> {
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			if (exchange.getRequestURI().getPath().equals("/login"))
				exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
			reply(exchange, "ok");
		});
		run(new XRequest(context, server.url("/login")), 1);
		run(new XRequest(context, server.url("/next"), XRequest.Method.POST, null), 1);

		// Index 1 is the Cookie header of the second request; the first had none to send.
		assertEquals("session=abc", cookies.get(1));
	}

	@Test
	public void cachePolicies() throws Exception {
		int[] status = { 200 };
		int[] count = { 0 };
		// Only 200 replies carry a body and bump count, so every fresh body has a new number.
		server = new TestServer((exchange, body) -> reply(exchange, status[0],
				status[0] == 200 ? ("fresh" + ++count[0]).getBytes("UTF-8") : new byte[0]));

		// BEFORE: the cached body first, then the fresh one.
		String before = server.url("/before");
		run(new XRequest(context, before).setCachePolicy(XRequest.CachePolicy.BEFORE), 1);
		// The first BEFORE run found no cache and answered once with fresh1; this one answers from
		// the cache, then from the server with fresh2.
		run(new XRequest(context, before).setCachePolicy(XRequest.CachePolicy.BEFORE), 2);
		assertEquals(Arrays.asList("ok:fresh1", "ok:fresh1", "ok:fresh2"), got);

		// AFTER: the cached body only when the server fails or there is no network.
		got.clear();
		String after = server.url("/after");
		run(new XRequest(context, after).setCachePolicy(XRequest.CachePolicy.AFTER), 1);
		status[0] = 500;
		// With status 500 the AFTER request gives the cached fresh3 and then fail with code 1.
		run(new XRequest(context, after).setCachePolicy(XRequest.CachePolicy.AFTER), 2);
		// With no active network in the shadow, the request gives the cached body and then fail
		// with code 0.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(new XRequest(context, after).setCachePolicy(XRequest.CachePolicy.AFTER), 2);
		assertEquals(Arrays.asList("ok:fresh3", "ok:fresh3", "fail:1", "ok:fresh3", "fail:0"), got);

		// After clearCache nothing cached comes back.
		got.clear();
		// There is still no network, so once the cache is emptied only the failure is left.
		NetUtils.clearCache();
		run(new XRequest(context, after).setCachePolicy(XRequest.CachePolicy.AFTER), 1);
		assertEquals(Arrays.asList("fail:0"), got);
	}

	@Test
	public void failureCodesAndProgress() throws Exception {
		server = new TestServer((exchange, body) -> reply(exchange, exchange.getRequestURI().getPath().equals("/error") ? 500 : 200,
				"{}".getBytes("UTF-8")));
		List<String> progress = new ArrayList<>();
		Config.progressListener = new XRequest.OnProgressListener() {
			@Override
			public void show(Context context) {
				progress.add("show");
			}

			@Override
			public void hide() {
				progress.add("hide");
			}
		};

		// A listener that throws in onSuccess gets DATA.
		int[] error = { 99 };
		new XRequest(context, server.url("/ok")).setOnRequestListener(new XRequest.Listener() {
			@Override
			public void onSuccess(XRequest request, String json) {
				throw new IllegalStateException("bad data");
			}

			@Override
			public void onFail(XRequest request, int code) {
				error[0] = code;
			}
		}).execute();
		await(() -> error[0] != 99);
		assertEquals(XRequest.Error.DATA, error[0]);
		assertEquals(Arrays.asList("show", "hide"), progress);

		// A server error gets REQUEST; backstage requests never show progress.
		progress.clear();
		// A backstage request still reports to the listener, but the progress listener stays
		// silent.
		run(new XRequest(context, server.url("/error")).setBackstage(true), 1);
		assertEquals(Arrays.asList("fail:" + XRequest.Error.REQUEST), got);
		assertTrue(progress.isEmpty());

		// Without an active network: NO_NETWORK, and checkConnection says so.
		assertTrue(NetUtils.checkConnection(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtils.checkConnection(context));
		run(new XRequest(context, server.url("/ok")), 1);
		// Index 0 holds the /error failure; a log size of 2 shows this request never reached the
		// server.
		assertEquals("fail:" + XRequest.Error.NO_NETWORK, got.get(1));
		assertEquals(2, server.log.size());
	}

	@Test
	public void queueRunsFourAtOnceAndTheRestInOrder() throws Exception {
		Semaphore permits = new Semaphore(0);
		server = new TestServer((exchange, body) -> {
			// Each /slow handler blocks until a permit is released, holding its request open.
			if (exchange.getRequestURI().getPath().equals("/slow"))
				permits.acquire();
			reply(exchange, "ok");
		});
		for (int i = 0; i < 6; i++)
			new XRequest(context, server.url("/slow?n=" + i)).setOnRequestListener(listener).execute();
		// Six go out but only four arrive, so the foreground queue runs four at a time.
		await(() -> server.log.size() == 4);

		// Backstage requests have their own queue and run while the others wait.
		run(new XRequest(context, server.url("/back")).setBackstage(true), 1);
		// Gives a fifth foreground request time to arrive if the queue let one through; the log
		// stays at the four slow ones plus /back.
		Thread.sleep(200);
		assertEquals(5, server.log.size());

		for (int i = 4; i < 6; i++) {
			permits.release();
			// Four slow requests plus /back are logged, so releasing one lets request i in as
			// entry i + 2: for i = 4 the log reaches 6 and its last line is n=4.
			int arrived = i + 2;
			await(() -> server.log.size() == arrived);
			assertEquals("GET /slow?n=" + i, server.log.get(arrived - 1));
		}
		// Four permits for the handlers still blocked; six slow answers and the /back one make
		// seven.
		permits.release(4);
		await(() -> got.size() == 7);
	}

	public static class Item {
		public int id;
		public String name;
	}

	@Test
	public void parsesJson() {
		// List.class with Item.class reads a JSON array into a list of Item.
		List<Item> items = ResponseParser.fromJson("[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]", List.class,
				Item.class);
		assertEquals(2, items.size());
		assertEquals("b", items.get(1).name);
		assertEquals(2, items.get(1).id);
		// Cut-off JSON gives null rather than an exception.
		assertNull(ResponseParser.fromJson("[{\"id\":", List.class, Item.class));
		assertEquals(Item.class, ResponseParser.getActualTypeClass(ItemList.class, 0));
	}

	/**
	 * A subclass keeps ArrayList<Item> in its generic superclass, so type argument 0 can be read
	 * back as Item despite erasure.
	 */
	static class ItemList extends ArrayList<Item> {
	}
}
