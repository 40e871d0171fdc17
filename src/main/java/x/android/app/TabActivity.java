/*
 * Switches between tab fragments in one container by hiding and showing them instead of replacing
 * them, so each tab's fragment is created once through onNewFragment and then kept. tags holds
 * each tab's fragment tag, indexed like the tabs, and is saved in the instance state. After
 * recreation, the restored fragments can then be found and hidden before the chosen tab is shown.
 * idToIndex maps a tab view's id to its index for the shared click listener. initTab looks up
 * views and the container named container, so it must run after the layout is set.
 */
package x.android.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public abstract class TabActivity extends BaseActivity {

	private final String fragmentsKey = "fragments";
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> idToIndex = new HashMap<>();
	private TabClickListener clickListener = new TabClickListener();
	private int containerId;

	private String[] tags;
	private int[] normalIcons;
	private int[] selectedIcons;
	private TextView[] tabViews;
	/**
	 * Index of the visible tab; show compares against it to decide which fragment to hide.
	 */
	private int currentIndex = 0;
	private int normalColor;
	private int selectedColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager has restored the tab fragments. They are hidden
		// here so only the tab picked by initTab becomes visible, and the saved tags let show
		// reuse them instead of adding duplicates.
		if (savedInstanceState != null) {
			tags = savedInstanceState.getStringArray(fragmentsKey);
			for (String tag : tags) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment != null)
					getSupportFragmentManager().beginTransaction().hide(fragment).commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(fragmentsKey, tags);
	}

	protected boolean beforeTabChange(int tabIndex) {
		return true;
	}

	protected void afterTabChange(int tabIndex, int tabBefore) {
	}

	protected abstract Fragment onNewFragment(int position);

	/**
	 * 初始化带样式的Tab切换
	 * 
	 * @param normalIcons
	 *            正常icon
	 * @param selectedIcons
	 *            选中icon
	 * @param selectedColor
	 *            选中字颜色
	 * @param defPosition
	 *            默认Position
	 */
	protected void initTab(int[] normalIcons, int[] selectedIcons, int selectedColor, int defPosition) {
		this.normalIcons = normalIcons;
		this.selectedIcons = selectedIcons;
		// selectedColor arrives as a resource id and is resolved to a color. normalColor is read
		// from the first tab's current text color, and every tab uses it when not selected.
		this.selectedColor = getResources().getColor(selectedColor);
		this.currentIndex = defPosition;
		int length = normalIcons.length;
		tabViews = new TextView[length];
		// Tags restored in onCreate are kept; otherwise each tab starts with an empty slot,
		// meaning it has no fragment yet.
		if (tags == null)
			tags = new String[length];
		containerId = getResources().getIdentifier("container", "id", getPackageName());
		for (int i = 0; i < length; i++) {
			// The tab views are found by the names tab0, tab1 and so on, one per normal icon; for
			// example, three icons use the ids named tab0 to tab2.
			int id = getResources().getIdentifier("tab" + i, "id", getPackageName());
			idToIndex.put(id, i);
			tabViews[i] = (TextView) findViewById(id);
			if (i == 0)
				normalColor = tabViews[i].getCurrentTextColor();
			tabViews[i].setTextColor(i == currentIndex ? this.selectedColor : normalColor);
			tabViews[i].setCompoundDrawablesWithIntrinsicBounds(0,
					i == currentIndex ? selectedIcons[i] : normalIcons[i], 0, 0);
			tabViews[i].setOnClickListener(clickListener);
		}
		show(currentIndex);
	}

	/**
	 * 设置TabView
	 *
	 * @param ids
	 *            xmls中id数组，单个id.layout中如此引用：<TextView
	 *            android:id="@+id/tab0"/>
	 * @param defPosition
	 */
	protected void initTab(int[] ids, int defPosition) {
		// This variant does no icon or color styling: tabViews stays null, so show only swaps
		// fragments.
		this.currentIndex = defPosition;
		if (tags == null)
			tags = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			idToIndex.put(ids[i], i);
		containerId = getResources().getIdentifier("container", "id", getPackageName());
		bind(null, ids, clickListener);
		show(currentIndex);
	}

	/**
	 * 显示相应TAB页的内容
	 * 
	 * @param tabIndex
	 */
	protected void show(final int tabIndex) {
		if (!beforeTabChange(tabIndex))
			return;
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// Hides the fragment shown before. On the first call tabIndex equals currentIndex, so
		// nothing is hidden.
		if (tabIndex != currentIndex) // 当前有显示时，先隐藏
			trans.hide(getSupportFragmentManager().findFragmentByTag(tags[currentIndex]));
		Fragment fragment = null;
		if (!TextUtils.isEmpty(tags[tabIndex]))
			fragment = getSupportFragmentManager().findFragmentByTag(tags[tabIndex]);
		// The first visit to a tab creates its fragment and tags it with the class name plus the
		// index. Two tabs using the same fragment class therefore still get distinct tags.
		if (fragment == null) {
			fragment = onNewFragment(tabIndex);
			tags[tabIndex] = fragment.getClass().getName() + tabIndex;
			// commitAllowingStateLoss lets a switch go through even after the activity's state has
			// been saved.
			trans.add(containerId, fragment, tags[tabIndex]).commitAllowingStateLoss();
		} else
			trans.show(fragment).commitAllowingStateLoss();
		if (tabViews != null) {
			tabViews[currentIndex].setTextColor(normalColor);
			tabViews[currentIndex].setCompoundDrawablesWithIntrinsicBounds(0, normalIcons[currentIndex], 0, 0);
			tabViews[tabIndex].setTextColor(selectedColor);
			tabViews[tabIndex].setCompoundDrawablesWithIntrinsicBounds(0, selectedIcons[tabIndex], 0, 0);
		}
		// afterTabChange receives the old index before currentIndex moves to the new one.
		if (currentIndex != tabIndex) {
			afterTabChange(tabIndex, currentIndex);
			currentIndex = tabIndex;
		}
	}

	protected void setTabIcon(int resId, int tabIndex) {
		// Indexes outside the tab range are ignored.
		if (tabIndex < 0 || tabIndex >= tabViews.length)
			return;
		tabViews[tabIndex].setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);

	}

	protected Fragment currentFragment() {
		return tags == null ? null : getSupportFragmentManager().findFragmentByTag(tags[currentIndex]);
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A click on the tab that is already selected does nothing.
			int index = idToIndex.get(v.getId());
			if (currentIndex == index)
				return;
			show(index);
		}
	}

}
