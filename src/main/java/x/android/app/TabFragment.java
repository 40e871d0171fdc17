/*
 * Provides the same hide-and-show tab switching as TabActivity, but inside a fragment. Tab click
 * views under root are bound through the host BaseActivity, and tab fragments are added through
 * getFragmentManager into the container viewId. The tags are saved with this fragment's state and
 * restored in init, which hides the restored fragments before showing the current tab. init needs
 * an attached activity and does nothing without one.
 */
package x.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Tab切换容器基类
 */
public abstract class TabFragment extends BaseFragment {

	private final String fragmentsKey = "fragments";
	private Map<Integer, Integer> idToIndex = new HashMap<>();
	private String[] tags;
	private int containerId;
	/**
	 * This starts at 0, so init first shows tab 0.
	 */
	private int currentIndex;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(fragmentsKey, tags);
	}

	protected void init(View root, int viewId, int[] ids, Bundle savedInstanceState) {
		BaseActivity host = (BaseActivity) getActivity();
		if (host == null)
			return;
		if (savedInstanceState != null) {
			tags = savedInstanceState.getStringArray(fragmentsKey);
			for (String tag : tags) {
				// Restored tab fragments are hidden so that only the tab shown at the end of init
				// is visible.
				Fragment fragment = getFragmentManager().findFragmentByTag(tag);
				if (fragment != null)
					getFragmentManager().beginTransaction().hide(fragment).commit();
			}
		} else
			tags = new String[ids.length];
		containerId = viewId;
		for (int i = 0; i < ids.length; i++)
			idToIndex.put(ids[i], i);
		host.bind(root, ids, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = idToIndex.get(v.getId());
				if (currentIndex == index)
					return;
				showTab(index);
			}
		});
		showTab(currentIndex);
	}

	protected boolean beforeTabChange(int tabIndex) {
		return true;
	}

	protected void afterTabChange(int tabIndex, int tabBefore) {
	}

	protected abstract Fragment onNewFragment(int index);

	protected Fragment getCurrent() {
		return tags == null ? null : getFragmentManager().findFragmentByTag(tags[currentIndex]);
	}

	private void showTab(final int tabIndex) {
		if (!beforeTabChange(tabIndex))
			return;
		// This uses the manager this fragment belongs to, not its child manager, so the tab
		// fragments are siblings of this fragment.
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		if (tabIndex != currentIndex) // 当前有显示时，先隐藏
			trans.hide(getFragmentManager().findFragmentByTag(tags[currentIndex]));
		Fragment fragment = null;
		if (!TextUtils.isEmpty(tags[tabIndex]))
			fragment = getFragmentManager().findFragmentByTag(tags[tabIndex]);
		if (fragment == null) {
			fragment = onNewFragment(tabIndex);
			tags[tabIndex] = fragment.getClass().getName() + tabIndex;
			trans.add(containerId, fragment, tags[tabIndex]).commitAllowingStateLoss();
		} else
			trans.show(fragment).commitAllowingStateLoss();
		if (currentIndex != tabIndex) {
			afterTabChange(tabIndex, currentIndex);
			currentIndex = tabIndex;
		}
	}

}
