/*
 * Holds one lazily created RequestQueue as the executor shared by every XRequest.
 */
package app.android.net;

class RequestManager {
	private static class RequestManagerHolder {
		private static RequestExecutor instance = new RequestQueue();
	}

	public static RequestExecutor getExecutor() {
		return RequestManagerHolder.instance;
	}
}
