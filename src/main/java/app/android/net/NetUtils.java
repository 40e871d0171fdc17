/*
 * Helpers for the HTTP layer: a connectivity check, clearing the shared executor, and turning an
 * XRequest's params map into a request body. createEntity picks a multipart body when any value,
 * or any element of a list value, is a byte array or File, and a URL-encoded form otherwise. Both
 * builders skip entries with empty keys or null values and encode text with Config.charset.
 */
package app.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import x.android.Config;

public class NetUtils {

	/**
	 * True only when the active network is connected and is mobile or Wi-Fi; any other network
	 * type counts as offline.
	 */
	public static boolean checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return false;
		}

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (null != info && info.isConnected()
				&& (ConnectivityManager.TYPE_MOBILE == info.getType() || ConnectivityManager.TYPE_WIFI == info.getType())) {
			return true;
		}

		return false;
	}

	public static void clearCache() {
		RequestManager.getExecutor().clear();
	}

	/**
	 * Null or empty params give an empty URL-encoded form. For example, {name="a", photo=File}
	 * gives multipart, while {ids=[1,2]} gives the form ids=1&ids=2.
	 */
	protected static HttpEntity createEntity(XRequest request) {
		if (request.params != null && !request.params.isEmpty()) {
			for (Map.Entry<String, Object> entry : request.params.entrySet()) {
				if (entry == null) {
					continue;
				}

				Object value = entry.getValue();
				if (TextUtils.isEmpty(entry.getKey()) || value == null) {
					continue;
				}

				// A single binary value switches the whole request to multipart, plain values
				// included.
				if (value instanceof byte[] || value instanceof File) {
					// 提交二进制数据，使用multipart类型
					return buildMultipartEntity(request);
				} else if (value instanceof List) {
					for (Object obj : (List<?>) value) {
						if (obj == null) {
							continue;
						}

						if (obj instanceof byte[] || obj instanceof File) {
							// 提交二进制数据，使用multipart类型
							return buildMultipartEntity(request);
						}
					}
				}
			}

			// 使用URL编码
			return buildFormEntity(request);
		}

		List<NameValuePair> pairs = new ArrayList<>();
		return new UrlEncodedFormEntity(pairs, Charset.forName(Config.charset));
	}

	/**
	 * Every part is added as a binary body; text values are first encoded with Config.charset, and
	 * a list gives one part per non-null element under the same key. Any failure, such as an
	 * unsupported charset, is rethrown unchanged through sneakyThrow.
	 */
	private static HttpEntity buildMultipartEntity(XRequest request) {
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			if (request.params != null && !request.params.isEmpty()) {
				for (Map.Entry<String, Object> entry : request.params.entrySet()) {
					if (entry == null) {
						continue;
					}

					String key = entry.getKey();
					Object value = entry.getValue();

					if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
						continue;
					}

					if (value instanceof byte[]) {
						builder.addBinaryBody(key, (byte[]) value);
					} else if (value instanceof File) {
						builder.addBinaryBody(key, (File) value);
					} else if (value instanceof List) {
						for (Object obj : (List<?>) value) {
							if (obj == null) {
								continue;
							}

							if (obj instanceof byte[]) {
								builder.addBinaryBody(key, (byte[]) obj);
							} else if (obj instanceof File) {
								builder.addBinaryBody(key, (File) obj);
							} else {
								String str = obj instanceof String ? (String) obj : String.valueOf(obj);
								builder.addBinaryBody(key, str.getBytes(Config.charset));
							}
						}

					} else {
						String str = value instanceof String ? (String) value : String.valueOf(value);
						builder.addBinaryBody(key, str.getBytes(Config.charset));
					}
				}
			}
			return builder.build();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Non-string values go through String.valueOf; a list gives one pair per non-null element, all
	 * under the same key and in list order.
	 */
	private static HttpEntity buildFormEntity(XRequest request) {
		List<NameValuePair> pairs = new ArrayList<>();
		if (request.params != null && !request.params.isEmpty()) {
			for (Map.Entry<String, Object> entry : request.params.entrySet()) {
				if (entry == null) {
					continue;
				}

				String key = entry.getKey();
				Object value = entry.getValue();

				if (TextUtils.isEmpty(key) || value == null) {
					continue;
				}

				if (value instanceof List) {
					for (Object obj : (List<?>) value) {
						if (obj == null) {
							continue;
						}

						String str = obj instanceof String ? (String) obj : String.valueOf(obj);
						pairs.add(new BasicNameValuePair(key, str));
					}
				} else {
					String str = value instanceof String ? (String) value : String.valueOf(value);
					pairs.add(new BasicNameValuePair(key, str));
				}
			}
		}

		return new UrlEncodedFormEntity(pairs, Charset.forName(Config.charset));
	}

	// 不声明受检异常，原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception propagates whether it
		// is checked or not; the RuntimeException return type lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
