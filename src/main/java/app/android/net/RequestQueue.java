/*
 * Runs HTTP requests on AsyncTasks, with a cap on how many run at once and separate FIFO queues
 * and running counters for foreground and background requests. execute starts a task at once when
 * its queue is empty and a slot is free, or queues it. Each task, once finished or cancelled,
 * calls next, which hands its slot to the next queued request of the same kind or releases it. A
 * task builds the URL, replays cached bodies by cache policy, checks connectivity, runs the HTTP
 * call through HttpUtil on a worker thread, then caches the body and reports it to the listener.
 * Cookies from responses are kept in shared preferences and sent with later requests.
 */
package app.android.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.GZIPInputStream;

import x.android.Config;
import x.android.app.BaseApplication;
import x.android.net.cache.XCache;
import x.android.util.FileUtils;
import x.android.util.StringUtils;

/**
 * 请求队列
 */
class RequestQueue implements RequestExecutor {
	/* 最大并发线程池大小（API 11以下强制1） */
	private final int maxConcurrent = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 1
			: 4;
	/* 普通请求队列 */
	private Queue<XRequest> normalQueue = new LinkedList<XRequest>();
	/* 后台请求队列 */
	private Queue<XRequest> backstageQueue = new LinkedList<XRequest>();
	/* 正在执行的线程数量 */
	private int normalRunning = 0;
	/**
	 * Counts slots in use. execute raises it only when it starts a task directly, and next lowers
	 * it only when nothing is queued, so a task started from the queue inherits its predecessor's
	 * slot.
	 */
	private int backstageRunning = 0;
	/* 是否取消了所有请求 */
	private boolean cancelled;
	/* 是否已展开进度条 */
	private boolean progressShowing = false;

	public RequestQueue() {
	}

	/**
	 * Clearing the flag lets new foreground work run, since onPreExecute and doInBackground skip
	 * foreground tasks while it is set.
	 */
	@Override
	public void execute(XRequest request) {
		// 新请求到来，取消取消标志
		cancelled = false;
		// 放入对应队列
		if (request.backstage) {
			// The empty-queue check keeps FIFO order: with 4 running and one queued, a finished
			// task starts the queued one, so a newcomer cannot overtake it even when a slot frees.
			if (backstageQueue.isEmpty() && backstageRunning < maxConcurrent) {
				backstageRunning += 1;
				this.startTask(request);
			} else {
				backstageQueue.offer(request);
			}
		} else {
			if (normalQueue.isEmpty() && normalRunning < maxConcurrent) {
				normalRunning += 1;
				this.startTask(request);
			} else {
				normalQueue.offer(request);
			}
		}
	}

	/**
	 * Empties the response cache only; queued and running requests are untouched.
	 */
	@Override
	public void clear() {
		XCache.getInstance().clear();
	}

	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool
	 * executor is what lets the counted tasks overlap; below it the cap is 1 anyway.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startTask(XRequest request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new RequestTask(request).execute();
		} else {
			new RequestTask(request).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sets request.name, which is both the URL HttpUtil opens and the cache key. GET params become
	 * key=encoded value pairs, non-strings via String.valueOf: url "/a" with q "a b" and n 2 gives
	 * "/a?q=a+b&n=2" (pair order follows the map). Returns false if encoding throws.
	 */
	private boolean buildUrl(XRequest request) {
		// 非GET请求不组装url
		if (request.method != XRequest.Method.GET) {
			request.name = request.url;
			return true;
		}
		// 不带参数的直接返回
		try {
			String url = request.url;
			StringBuffer paramBuffer = new StringBuffer("");
			if (request.params != null && !request.params.isEmpty()) {
				for (String key : request.params.keySet()) {
					String value = null;
					Object val = request.params.get(key);
					if (val instanceof String) {
						value = (String) val;
					} else {
						value = String.valueOf(val);
					}
					paramBuffer.append("&").append(key).append("=")
							.append(URLEncoder.encode(value, Config.charset));
				}
				// substring(1) drops the leading "&" added before the first pair.
				url = url + "?" + paramBuffer.toString().substring(1);
			}

			request.name = url;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 异步请求
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class RequestTask extends AsyncTask<String, Void, Response> {
		private XRequest request;

		public RequestTask(XRequest request) {
			this.request = request;
		}

		/**
		 * Runs on the UI thread. After cancel(true), onCancelled runs instead of onPostExecute and
		 * calls next, so the slot is still passed on or released.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only foreground tasks obey the cancel-all flag; background tasks ignore it.
			if (cancelled && !request.backstage) {
				cancel(true);
			}

			if (!buildUrl(request)) {
				notifyFailure(XRequest.Error.OTHER);
				cancel(true);
				return;
			}

			if (Config.debug)
				Log.d("XHttp", request.name);

			// 有缓存时先显示缓存数据
			this.deliverCached(XRequest.CachePolicy.BEFORE);

			// 检查网络连接
			if (NetUtils.checkConnection(request.context)) {
				this.showProgress();
			} else {
				// With no connection, an AFTER-policy request may get its cached body through
				// onSuccess and then NO_NETWORK through onFail.
				this.deliverCached(XRequest.CachePolicy.AFTER);
				notifyFailure(XRequest.Error.NO_NETWORK);
				cancel(true);
			}
		}

		/**
		 * Runs on a worker thread; a null result tells onPostExecute to skip reporting and just
		 * move on.
		 */
		@Override
		protected Response doInBackground(String... params) {
			if (cancelled && !request.backstage) {
				return null;
			}

			return request.method == XRequest.Method.GET ? HttpUtil.get(request)
					: HttpUtil.send(request);
		}

		@Override
		protected void onPostExecute(Response response) {
			super.onPostExecute(response);

			// 请求被取消了，直接执行下一个
			if (response == null) {
				this.next();
				return;
			}

			if (Config.debug) {
				Log.d("XHttp", "responseCode: " + response.statusCode);
				Log.d("XHttp", response.body == null ? "" : response.body);
			}

			// 判断响应结果
			if (StringUtils.isEmpty(response.body)
					&& (response.statusCode < 200 || response.statusCode >= 300)) {
				// 服务器错误，按缓存策略返回缓存数据
				this.deliverCached(XRequest.CachePolicy.AFTER);
				// Reached for any status outside 2xx, because HttpUtil leaves the body empty for
				// those; a 2xx with an empty body still takes the success branch.
				notifyFailure(XRequest.Error.REQUEST);
			} else {
				// 缓存数据
				if (request.cachePolicy == XRequest.CachePolicy.AFTER
						|| request.cachePolicy == XRequest.CachePolicy.BEFORE) {
					// BEFORE and AFTER both store the body. BEFORE replays the cache before the
					// request, AFTER only on failure or no connection, so under BEFORE the listener
					// may get onSuccess twice.
					XCache.getInstance().put(request.name, response.body);
				}

				// 解析响应数据
				notifySuccess(response.body);
			}

			// Runs after both branches so the slot is handed on or freed either way.
			this.next();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			this.next();
		}

		/**
		 * Under a cap of 4 with two queued, each finishing task starts one queued request and
		 * keeps its slot; only when the queue is empty does the counter drop.
		 */
		private void next() {
			// 执行下一个请求
			XRequest another = request.backstage ? backstageQueue.poll()
					: normalQueue.poll();
			if (another != null) {
				startTask(another);
			} else {
				if (request.backstage) {
					backstageRunning -= 1;
				} else {
					normalRunning -= 1;
				}
			}

			// 移除进度条
			if (!request.backstage && normalRunning == 0) {
				// normalRunning reaches 0 only when the foreground queue is empty and its last
				// task has ended, so the indicator stays up across chained requests.
				this.hideProgress();
			}
		}

		/**
		 * progressShowing is shared by all tasks, so concurrent foreground tasks make a single
		 * show call and the last one a single hide call.
		 */
		private void showProgress() {
			if (!request.backstage && Config.progressListener != null
					&& !progressShowing) {
				progressShowing = true;
				Config.progressListener.show(request.context);
			}
		}

		private void hideProgress() {
			if (!request.backstage && Config.progressListener != null
					&& progressShowing) {
				progressShowing = false;
				Config.progressListener.hide();
			}
		}

		/**
		 * Used for both cached and fresh bodies, so a listener cannot tell them apart from this
		 * call.
		 */
		private void notifySuccess(String result) {
			if (request.listener != null) {
				try {
					request.listener.onSuccess(request, result);
				} catch (Exception e) {
					e.printStackTrace();
					// A listener that throws in onSuccess gets onFail with DATA. The other reasons
					// are OTHER for a URL that cannot be built, NO_NETWORK for no connection and
					// REQUEST for a server error.
					request.listener.onFail(request, XRequest.Error.DATA);
				}
			}
		}

		private void notifyFailure(int reason) {
			if (request.listener != null) {
				request.listener.onFail(request, reason);
			}
		}

		/**
		 * Comparing the request's policy with the phase passed in lets one method serve the BEFORE
		 * and AFTER points; empty cached values are not delivered.
		 */
		private void deliverCached(int cachePolicy) {
			// 有缓存时先显示缓存数据
			if (request.cachePolicy == cachePolicy) {
				String cached = XCache.getInstance().get(request.name);
				if (!StringUtils.isEmpty(cached)) {
					notifySuccess(cached);
				}
			}
		}
	}

	/**
	 * statusCode stays 0 and body null when the connection cannot be opened or fails before a
	 * status is read.
	 */
	static class Response {
		public int statusCode;
		public String body;
	}

	/**
	 * Static state shared by every task; the cookie preferences are opened when the class loads,
	 * so BaseApplication.instance must already be set.
	 */
	static class HttpUtil {
		private static SharedPreferences cookies = BaseApplication.instance
				.getSharedPreferences("cookie", Context.MODE_PRIVATE);
		/**
		 * The keys match request.method values, and GET goes through get instead.
		 */
		private static Map<Integer, String> methodNames = new HashMap<Integer, String>() {
			{
				put(XRequest.Method.GET, "GET");
				put(XRequest.Method.POST, "POST");
				put(XRequest.Method.PUT, "PUT");
				put(XRequest.Method.DELETE, "DELETE");
				put(XRequest.Method.HEAD, "HEAD");
				put(XRequest.Method.OPTIONS, "OPTIONS");
				put(XRequest.Method.TRACE, "TRACE");
				put(XRequest.Method.PATCH, "PATCH");
			}
		};

		/**
		 * Opens request.name, which already carries the query string; on an exception it still
		 * tries to read the status code so the caller sees the server's code.
		 */
		public static Response get(XRequest request) {
			Response response = new Response();
			HttpURLConnection conn = null;

			try {
				conn = openConnection(request.name);
				if (conn == null) {
					return response;
				}

				applyHeaders(conn, request);
				response.statusCode = conn.getResponseCode();
				response.body = (response.statusCode < 200 || response.statusCode >= 300) ? ""
						: readBody(conn);
				saveCookies(conn);
			} catch (Exception e) {
				e.printStackTrace();

				try {
					if (conn != null) {
						response.statusCode = conn.getResponseCode();
					}
				} catch (Exception e1) {
				}
			} finally {
				closeAll(conn, null, null);
			}

			return response;
		}

		/**
		 * Raw body bytes take precedence over the params entity; DELETE neither enables output nor
		 * writes a body.
		 */
		public static Response send(XRequest request) {
			Response response = new Response();
			HttpURLConnection conn = null;
			OutputStream os = null;
			HttpEntity entity = null;

			try {
				URL connUrl = new URL(request.name);
				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setConnectTimeout(Config.timeout);
				conn.setReadTimeout(Config.timeout);

				String method = methodNames.get(request.method);
				conn.setRequestMethod(method);
				conn.setDoInput(true);
				conn.setDoOutput(!"DELETE".equals(method));

				applyHeaders(conn, request);

				// 写入数据
				if (request.body != null) {
					conn.setRequestProperty("Content-Type",
							"application/octet-stream");
					conn.setRequestProperty("Content-Length",
							request.body.length + "");
					os = conn.getOutputStream();
					os.write(request.body, 0, request.body.length);
				} else if (!"DELETE".equals(method)) {
					entity = NetUtils.createEntity(request);
					conn.setRequestProperty("Content-Type", entity
							.getContentType().getValue());
					conn.setRequestProperty("Content-Length",
							entity.getContentLength() + "");
					os = conn.getOutputStream();
					entity.writeTo(os);
				}

				response.statusCode = conn.getResponseCode();
				response.body = (response.statusCode < 200 || response.statusCode >= 300) ? ""
						: readBody(conn);

				saveCookies(conn);
			} catch (Exception e) {
				e.printStackTrace();

				try {
					response.statusCode = conn.getResponseCode();
				} catch (Exception e1) {
				}
			} finally {
				closeAll(conn, null, os);
			}

			return response;
		}

		/**
		 * The stored cookie goes first and a request's own Cookie header is appended: stored "a=1"
		 * and header "b=2" give "a=1;b=2".
		 */
		private static void applyHeaders(HttpURLConnection conn,
				XRequest request) {
			// headers
			Map<String, String> headers = request.getHeaders();
			if (headers == null) {
				headers = new HashMap<String, String>();
			}

			// append cookie
			String cookie = cookies.getString("Cookie", "");
			if (!StringUtils.isEmpty(cookie)) {
				String newCookie = cookie;
				if (headers.containsKey("Cookie")) {
					newCookie += ";" + headers.get("Cookie");
				}
				headers.put("Cookie", newCookie);
			}

			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * All Set-Cookie values are joined with ";" and replace the stored string: "a=1; Path=/"
		 * and "b=2" give "a=1; Path=/;b=2". Responses without Set-Cookie leave the stored value
		 * alone.
		 */
		private static void saveCookies(HttpURLConnection conn) {
			// 保存cookie
			// Header names are case-insensitive, and not every connection's map ignores their case.
			List<String> cookiesList = null;
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
					cookiesList = header.getValue();
			String newCookie = "";
			if (cookiesList != null && !cookiesList.isEmpty()) {
				newCookie = cookiesList.get(0);
				for (int i = 1; i < cookiesList.size(); i++) {
					newCookie += ";" + cookiesList.get(i);
				}
			}

			// 判断服务器是否返回了cookie
			if (!StringUtils.isEmpty(newCookie)) {
				SharedPreferences.Editor ed = cookies.edit();
				ed.putString("Cookie", newCookie);
				ed.commit();
			}
		}

		/**
		 * Returns null when the URL cannot be parsed or opened; get then returns an empty
		 * Response.
		 */
		private static HttpURLConnection openConnection(String url) {
			HttpURLConnection conn = null;
			try {
				URL connUrl = new URL(url);
				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setConnectTimeout(Config.timeout);
				conn.setReadTimeout(Config.timeout);
			} catch (Exception e) {
				Log.e("XHttp", "Error in getUrlConnection - " + e);
			}

			return conn;
		}

		/**
		 * Streams are closed before disconnect, and an IOException while closing them is ignored
		 * so disconnect still runs.
		 */
		private static void closeAll(HttpURLConnection conn, InputStream is,
				OutputStream os) {
			try {
				if (os != null)
					os.close();

				if (is != null)
					is.close();
			} catch (IOException e) {
			}

			if (conn != null)
				conn.disconnect();
		}

		/**
		 * Only a Content-Encoding of exactly "gzip" is decompressed; any other value is read as
		 * plain text in Config.charset.
		 */
		private static String readBody(HttpURLConnection conn)
				throws IOException {
			String body = "";

			if (!"gzip".equals(conn.getContentEncoding())) {
				return FileUtils.read(conn.getInputStream(), Config.charset);
			}

			// gzip输入
			GZIPInputStream is = new GZIPInputStream(conn.getInputStream());
			body = FileUtils.read(is, Config.charset);
			is.close();

			return body;
		}
	}

}
