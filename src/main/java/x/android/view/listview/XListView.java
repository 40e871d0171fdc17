/*
 * Is its own scroll listener: when the last row comes into view it asks the listener for the next
 * page, then waits for loadComplete before asking again. The loading flag allows one request at a
 * time, so if loadComplete is never called no further page is asked for.
 */
package x.android.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import x.android.Config;

/**
 * A ListView that asks for the next page when it is scrolled to its last row.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadListener onLoadListener;
	/**
	 * Starts false, so scrolling loads nothing until a loadComplete(true).
	 */
	private boolean more;
	private boolean loading;
	private int page = Config.pageStart;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * Ends a load; more tells whether another page may follow. A load that this list did not ask
	 * for is a load of the first page, and the page count starts again.
	 */
	public void loadComplete(boolean more) {
		if (!loading)
			page = Config.pageStart;
		loading = false;
		this.more = more;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (more && !loading && onLoadListener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			// Increments first, so after a reset the first load from scrolling asks for pageStart
			// + 1.
			onLoadListener.load(++page);
		}
	}

	public interface OnLoadListener {
		void load(int page);
	}
}
