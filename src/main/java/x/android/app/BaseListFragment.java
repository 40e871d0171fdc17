/*
 * Drives a paged list. onCreateView inflates the list view, setAdapter binds the adapter and the
 * load callback, and loadData builds the request for a page, runs it and passes the parsed rows to
 * the adapter. Page Config.pageStart replaces the adapter's items and later pages append to them.
 * The load-more state is set from whether a full page came back. setAdapter must be called after
 * onCreateView, because it reads the list view.
 */
package x.android.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import x.android.Config;
import x.android.R;
import app.android.net.XRequest;
import x.android.view.listview.BaseListAdapter;
import x.android.view.listview.XListView;

/**
 * ListFragment基类
 */
@SuppressWarnings("all")
public abstract class BaseListFragment<T> extends BaseFragment {

	protected abstract XRequest prepareRequest(int page);

	protected abstract List<T> requestFinish(XRequest request, String response);

	private boolean loadMoreEnabled;
	private BaseListAdapter adapter;
	private int dividerHeight;
	private XListView listView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (XListView) inflater.inflate(R.layout.xyz_listview, container, false);
		return listView;
	}

	/**
	 * 延迟500毫秒后在主线程请求第一页数据
	 */
	public void request() {
		// The first-page load waits 500 ms on a background thread, then runs on the UI thread. It
		// is skipped if the fragment has been detached by then.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadData(false, Config.pageStart);
						}
					});

			}
		}.start();
	}

	/**
	 * Returns true only when the first item is visible and its top edge is at the list's top. An
	 * empty list has no child and returns false.
	 */
	public boolean isTop() {
		if (listView.getFirstVisiblePosition() != 0)
			return false;
		View childAt = listView.getChildAt(0);
		if (childAt != null && childAt.getTop() == 0)
			return true;
		return false;
	}

	protected void setListView(XListView listView) {
		this.listView = listView;
	}

	protected XListView getListView() {
		return listView;
	}

	protected BaseListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 设置Adapter，放入后自动请求第一页数据并启用加载更多
	 * 
	 * @param adapter
	 * @see #setAdapter(BaseListAdapter,boolean,boolean)
	 * @see #request()
	 */
	protected void setAdapter(BaseListAdapter adapter) {
		setAdapter(adapter, true, true);
	}

	/**
	 * 放入adapter
	 * 
	 * @param adapter
	 * @param requestOnAttach
	 *            是否在放入后自动请求第一页数据
	 * @param loadMoreEnabled
	 *            是否启用加载功能
	 * @see #request()
	 */
	protected void setAdapter(BaseListAdapter adapter, boolean requestOnAttach, boolean loadMoreEnabled) {
		this.adapter = adapter;
		this.loadMoreEnabled = loadMoreEnabled;
		// The list's original divider height is kept so it can be restored after being set to 0
		// for an empty list.
		dividerHeight = listView.getDividerHeight();
		listView.setAdapter(adapter);
		// Load-more callbacks from the list fetch the requested page with backstage set to true,
		// unlike the first-page load.
		listView.setOnLoadListener(new XListView.OnLoadListener() {
			@Override
			public void load(int page) {
				loadData(true, page);
			}
		});
		if (requestOnAttach)
			request();
	}

	private void loadData(boolean backstage, final int page) {
		XRequest request = prepareRequest(page);
		// A null request means there is nothing to load, and the list is told that no more pages
		// follow.
		if (request == null) {
			listView.loadComplete(false);
			return;
		}
		request.setBackstage(backstage).setOnRequestListener(new XRequest.Listener() {
			@Override
			public void onSuccess(XRequest request, String response) {
				List<T> result = requestFinish(request, response);
				// A page above pageStart appends, while pageStart itself replaces; with pageStart
				// 1, page 1 replaces the items and page 2 appends.
				adapter.setItems(result, page > Config.pageStart);
				listView.setDividerHeight(adapter.isEmpty() ? 0 : dividerHeight);
				// Load-more stays on only when it is enabled and the page was full. With pageRows
				// 10, 10 rows keep it on, while 7 rows or a null result turn it off.
				listView.loadComplete(loadMoreEnabled && result != null && result.size() >= Config.pageRows);
			}

			@Override
			public void onFail(XRequest request, int code) {
				// On failure the items stay as they were, the divider is recalculated, and
				// load-more is turned off.
				listView.setDividerHeight(adapter.isEmpty() ? 0 : dividerHeight);
				listView.loadComplete(false);
			}
		}).execute();
	}

}
