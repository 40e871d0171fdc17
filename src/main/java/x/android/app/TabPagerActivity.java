/*
 * Builds a swipeable tab screen from a ViewPager and a TabLayout found by the names viewPager and
 * tabLayout, with one page per title. The pager adapter asks onNewFragment for each page and
 * records the instantiated fragment in fragments, so getFragment can reach any page created so
 * far. onTabShow is called on every page selection.
 */
package x.android.app;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import x.android.view.AutoFitViewPager;

/**
 * ViewPager Tab切换
 */
public abstract class TabPagerActivity extends BaseActivity {

	private CharSequence[] titles;
	private int tabCount;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private Fragment[] fragments;

	protected void initTab(CharSequence[] titles) {
		if (titles == null || titles.length == 0)
			return;
		this.titles = titles;
		tabCount = titles.length;
		fragments = new Fragment[tabCount];
		String pkg = getPackageName();
		viewPager = (ViewPager) findViewById(getResources().getIdentifier("viewPager", "id", pkg));
		tabLayout = (TabLayout) findViewById(getResources().getIdentifier("tabLayout", "id", pkg));
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		// Keeps every page alive: with 4 titles, 3 off-screen pages are retained, so fragments
		// stays filled once each page has been created.
		viewPager.setOffscreenPageLimit(tabCount - 1);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onTabShow(position);
				// AutoFitViewPager切换页面后重新布局
				if (viewPager instanceof AutoFitViewPager)
					viewPager.requestLayout();
			}
		});
		for (int i = 0; i < tabCount; i++) { // 添加CustomView
			// A non-null view from getTabView replaces the default tab view. This runs after
			// setupWithViewPager has created the tabs.
			View customView = getTabView(i);
			if (customView != null)
				tabLayout.getTabAt(i).setCustomView(customView);
		}
	}

	/**
	 * 获取Tab的自定义View
	 * 
	 * @param index
	 *            Tab的索引
	 * @return null时，使用默认的view
	 */
	protected View getTabView(int index) {
		return null;
	}

	protected Fragment getFragment(int index) {
		return fragments[index];
	}

	protected abstract void onTabShow(int index);

	protected abstract Fragment onNewFragment(int index);

	class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return onNewFragment(position);
		}

		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass reuses a fragment the manager already holds, in which case getItem is
			// not called. Recording the fragment here covers both new and reused fragments.
			Fragment item = (Fragment) super.instantiateItem(container, position);
			fragments[position] = item;
			return item;
		}
	}

}
