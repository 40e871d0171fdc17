/*
 * Lets an activity host a paged list without writing its own fragment. loadListView puts a
 * ListFragment into a container, and that fragment forwards prepareRequest and requestFinish back
 * to the activity, so paging, loading and adapter filling all run in BaseListFragment. The
 * activity keeps only the last adapter and fragment it loaded, so resetAdapter and request act on
 * the most recently loaded list. onListViewCreated lets subclasses configure the list view before
 * its adapter is set.
 */
package x.android.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import app.android.net.XRequest;
import x.android.view.listview.BaseListAdapter;
import x.android.view.listview.XListView;

/**
 * ListView基类
 */
@SuppressWarnings("all")
public abstract class BaseListActivity<T> extends BaseActivity {

    private BaseListAdapter adapter;
    private int tagCounter;
    private ListFragment listFragment;

    protected abstract XRequest prepareRequest(int page);

    protected abstract List<T> requestFinish(XRequest request, String response);

    protected void onListViewCreated(XListView listView) {
    }

    protected void loadListView(int resId, BaseListAdapter adapter) {
        loadListView(resId, adapter, true, true);
    }

    /**
     * 装载ListView
     *
     * @param resId
     * @param adapter
     * @param requestOnAttach 是否在装载后自动请求首页
     * @param loadMoreEnabled 是否启用加载更多
     */
    protected void loadListView(int resId, BaseListAdapter adapter, boolean requestOnAttach, boolean loadMoreEnabled) {
        // Each ListFragment gets its own copies below and reads them in onActivityCreated, after
        // the transaction has run, so every list binds the adapter it was loaded with.
        this.adapter = adapter;
        // tagCounter gives each call a distinct tag within this activity; for example, the first
        // two calls get tags ending in 0 and 1. A recreated activity's counter restarts at 0, so
        // the lookup below can find the fragment the manager restored under the same tag.
        String tag = getClass().getName() + (tagCounter++);
        try {
            listFragment = (ListFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } catch (Exception e) {
        }
        if (listFragment == null)
            listFragment = new ListFragment();
        listFragment.listAdapter = adapter;
        listFragment.requestOnAttach = requestOnAttach;
        listFragment.loadMoreEnabled = loadMoreEnabled;
        loadFragment(resId, listFragment, tag, false);
    }

    /**
     * 重新设置数据
     *
     * @param adapter
     */
    protected void resetAdapter(BaseListAdapter adapter) {
        this.adapter = adapter;
        // loadListView must have run and its fragment's view must exist, because setAdapter reads
        // the list view.
        listFragment.setAdapter(adapter);
    }

    /**
     * 请求第一页数据
     */
    protected void request() {
        // This acts on the list that was loaded last.
        listFragment.request();
    }

    protected BaseListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The class is static and public so the framework can recreate it. The host is taken from the
     * attaching activity, which must be a BaseListActivity.
     */
    public static class ListFragment extends BaseListFragment {
        BaseListActivity host;
        BaseListAdapter listAdapter;
        boolean requestOnAttach;
        boolean loadMoreEnabled;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (BaseListActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This runs after onCreateView, so getListView is already set, and the subclass hook
            // sees the list before the adapter is attached.
            host.onListViewCreated(getListView());
            setAdapter(listAdapter, requestOnAttach, loadMoreEnabled);
        }

        @Override
        protected XRequest prepareRequest(int page) {
            return host.prepareRequest(page);
        }

        @Override
        protected List requestFinish(XRequest request, String response) {
            return host.requestFinish(request, response);
        }
    }
}
