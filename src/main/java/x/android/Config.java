package x.android;

import app.android.net.XRequest;

/**
 * 全局配置项
 */
public class Config {
	/**
	 * 网络请求超时时间
	 */
	public static int timeout = 15000;
	/**
	 * 请求字符编码
	 */
	public static String charset = "UTF-8";
	/**
	 * 是否使用GZIP压缩，默认为TRUE
	 */
	public static boolean gzip = true;
	/**
	 * 第一页 the first page id
	 */
	public static int pageStart = 1;
	/**
	 * 每页行数
	 */
	public static int pageRows = 10;

	/**
	 * 调试标志，默认为FALSE
	 */
	public static boolean debug = false;
	/**
	 * 是否开启友盟统计
	 */
	public static boolean umengAnalytics = false;
	/**
	 * XRequest全局请求进度监听
	 */
	public static XRequest.OnProgressListener progressListener;

}
