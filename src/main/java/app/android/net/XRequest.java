/*
 * Describes one HTTP call, with its URL, method, params or raw body, listener and flags, and hands
 * itself to the shared executor on execute(). Setters return this so calls can be chained before
 * execute. Method, CachePolicy and Error hold the int codes used by the fields and by
 * Listener.onFail.
 */
package app.android.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import x.android.Config;

public class XRequest {
	Context context;
	String url;
	int method;
	byte[] body;
	Map<String, Object> params;
	Listener listener;
	boolean backstage = false;
	/**
	 * Defaults to 0, which is neither BEFORE nor AFTER.
	 */
	int cachePolicy;
	String name;

	public XRequest(Context context, String url) {
		this(context, url, Method.GET, null);
	}

	public XRequest(Context context, String url, Map<String, Object> params) {
		this(context, url, Method.GET, params);
	}

	/**
	 * method takes a Method constant; null params give an empty form body in
	 * NetUtils.createEntity.
	 */
	public XRequest(Context context, String url, int method, Map<String, Object> params) {
		this.context = context;
		this.url = url;
		this.method = method;
		this.params = params;
	}

	/**
	 * A raw-body request is always POST and leaves params null.
	 */
	public XRequest(Context context, String url, byte[] body) {
		this.context = context;
		this.url = url;
		this.method = Method.POST;
		this.body = body;
	}

	public void execute() {
		RequestManager.getExecutor().execute(this);
	}

	public XRequest setOnRequestListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public XRequest setBackstage(boolean backstage) {
		this.backstage = backstage;
		return this;
	}

	/**
	 * 设置缓存策略
	 * @param policy {@link CachePolicy#BEFORE}
	 */
	public XRequest setCachePolicy(int policy) {
		cachePolicy = policy;
		return this;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Asks for gzip only on GET and only when Config.gzip is set; a new map is built on each call.
	 */
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();

		if (Config.gzip && method == Method.GET) {
			headers.put("Accept-Encoding", "gzip");
		}

		return headers;
	}

	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
		int DELETE = 3;
		int HEAD = 4;
		int OPTIONS = 5;
		int TRACE = 6;
		int PATCH = 7;
	}

	public interface CachePolicy {
		int BEFORE = 1;// 先显示缓存
		int AFTER = 2;// 先请求数据
	}

	public interface Error {
		int OTHER = -1;
		int NO_NETWORK = 0;// 没有网络
		int REQUEST = 1;// 请求失败
		int DATA = 2;// 请求数据失败
	}

	public interface Listener {
		void onSuccess(XRequest request, String json);

		void onFail(XRequest request, int error);
	}

	public interface OnProgressListener {
		void show(Context context);

		void hide();
	}
}
