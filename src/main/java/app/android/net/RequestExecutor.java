/*
 * Contract for running XRequests and for clearing them through NetUtils.clearCache.
 */
package app.android.net;

interface RequestExecutor {
	void execute(XRequest request);

	void clear();
}
