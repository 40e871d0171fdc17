/*
 * Exercises the tab screens under Robolectric: a TabActivity with icon tabs or plain tab ids, a
 * TabFragment loaded into an activity, and a TabPagerActivity with a TabLayout and an
 * AutoFitViewPager. Each page is a PageFragment whose height follows its index, so tests can tell
 * which page is shown and whether the pager fits it. Tabs are switched with clicks or TabLayout
 * selection, and idle must run the main looper afterwards before fragment visibility, the current
 * fragment or recorded changes are read. The subclasses record each change as "new<old", so the
 * order of callbacks can be asserted as one string.
 */
package x.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import x.android.R;
import x.android.view.AutoFitViewPager;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

	/** A page whose view is 100 pixels high per tab index plus one. */
	public static class PageFragment extends Fragment {
		/**
		 * The index goes into the arguments, where tests read it back to identify a page,
		 * including after the activity is recreated.
		 */
		static PageFragment of(int index) {
			PageFragment fragment = new PageFragment();
			Bundle args = new Bundle();
			args.putInt("index", index);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = new View(getContext());
			// Index 0 gives 100 pixels and index 1 gives 200, the heights the pager test expects
			// the pager to take.
			view.setMinimumHeight(100 * (getArguments().getInt("index") + 1));
			return view;
		}
	}

	public static class IconTabs extends TabActivity {
		boolean allow = true;
		List<String> changes = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.test_main);
			// Two tabs, each with a normal icon and a selected icon, plus the text colour of the
			// selected tab and default position 0.
			initTab(new int[] { R.mipmap.xyz_toast_info, R.mipmap.xyz_toast_info },
					new int[] { R.mipmap.xyz_toast_success, R.mipmap.xyz_toast_success }, R.color.tab_selected, 0);
		}

		@Override
		protected Fragment onNewFragment(int position) {
			return PageFragment.of(position);
		}

		@Override
		protected boolean beforeTabChange(int tabIndex) {
			// Returning false stops the switch: the current page stays shown and afterTabChange is
			// not called.
			return allow;
		}

		@Override
		protected void afterTabChange(int tabIndex, int tabBefore) {
			// A switch from tab 0 to tab 1 records "1<0".
			changes.add(tabIndex + "<" + tabBefore);
		}
	}

	public static class IdTabs extends IconTabs {
		@Override
		protected void initTab(int[] normalIcons, int[] selectedIcons, int selectedColor, int defPosition) {
			// Redirects the icon setup that IconTabs.onCreate calls to the id-based initTab, with
			// the tab views R.id.tab0 and R.id.tab1 and default position 1.
			initTab(new int[] { R.id.tab0, R.id.tab1 }, 1);
		}
	}

	private static void idle() {
		// Runs pending main-looper work, such as fragment transactions queued by a tab click, so
		// their results can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int icon(TextView tab) {
		// Index 1 of getCompoundDrawables is the top drawable; its shadow reports the resource it
		// was created from, which identifies the tab's current icon.
		return shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void iconTabsShowOneFragmentAndFollowTheSelection() {
		IconTabs activity = Robolectric.buildActivity(IconTabs.class).setup().get();
		TextView tab0 = activity.findViewById(R.id.tab0);
		TextView tab1 = activity.findViewById(R.id.tab1);
		int selected = activity.getResources().getColor(R.color.tab_selected);
		Fragment first = activity.currentFragment();
		assertTrue(first.isVisible());
		assertEquals(selected, tab0.getCurrentTextColor());
		assertEquals(R.mipmap.xyz_toast_success, icon(tab0));

		// After this click the icons and colours swap, and the first fragment is hidden rather
		// than removed, so clicking tab0 later brings back the same instance.
		tab1.performClick();
		idle();
		Fragment second = activity.currentFragment();
		assertNotSame(first, second);
		assertTrue(first.isHidden());
		assertTrue(second.isVisible());
		assertEquals(selected, tab1.getCurrentTextColor());
		assertFalse(selected == tab0.getCurrentTextColor());
		assertEquals(R.mipmap.xyz_toast_info, icon(tab0));
		assertEquals(R.mipmap.xyz_toast_success, icon(tab1));

		tab0.performClick();
		idle();
		assertSame(first, activity.currentFragment());
		assertTrue(second.isHidden());
		assertEquals("[1<0, 0<1]", activity.changes.toString());

		// setTabIcon changes tab 0's icon directly, even though tab 0 is the selected tab at this
		// point.
		activity.setTabIcon(R.mipmap.xyz_toast_info, 0);
		assertEquals(R.mipmap.xyz_toast_info, icon(tab0));
	}

	@Test
	public void idTabsStartAtTheDefaultAndBeforeTabChangeCancels() {
		IdTabs activity = Robolectric.buildActivity(IdTabs.class).setup().get();
		Fragment shown = activity.currentFragment();
		// IdTabs starts at default position 1, so the shown page has index 1.
		assertEquals(1, shown.getArguments().getInt("index"));

		activity.allow = false;
		activity.findViewById(R.id.tab0).performClick();
		idle();
		assertSame(shown, activity.currentFragment());
		assertTrue(shown.isVisible());
		assertTrue(activity.changes.isEmpty());
	}

	@Test
	public void tagsSurviveRecreation() {
		ActivityController<IconTabs> controller = Robolectric.buildActivity(IconTabs.class).setup();
		controller.get().findViewById(R.id.tab1).performClick();
		idle();
		// After recreation the restored fragments are reused rather than added again, so there are
		// still two; the activity is back at its default tab 0, and exactly one of the two is
		// visible.
		controller.recreate();
		idle();
		IconTabs activity = controller.get();
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		assertEquals(2, fragments.size());
		assertTrue(fragments.contains(activity.currentFragment()));
		assertEquals(0, activity.currentFragment().getArguments().getInt("index"));
		assertTrue(fragments.get(0).isVisible() != fragments.get(1).isVisible());
	}

	public static class Tabs extends TabFragment {
		List<String> changes = new ArrayList<>();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.test_tabs, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			// init gets the inflated root, the id of the view that holds the pages, the tab view
			// ids and savedInstanceState.
			init(view, R.id.container, new int[] { R.id.tab0, R.id.tab1 }, savedInstanceState);
		}

		@Override
		protected Fragment onNewFragment(int index) {
			return PageFragment.of(index);
		}

		@Override
		protected void afterTabChange(int tabIndex, int tabBefore) {
			changes.add(tabIndex + "<" + tabBefore);
		}
	}

	@Test
	public void tabFragmentSwitchesPagesInTheActivity() {
		BaseActivityTest.MainActivity activity = Robolectric.buildActivity(BaseActivityTest.MainActivity.class).setup()
				.get();
		Tabs tabs = new Tabs();
		activity.loadFragment(R.id.frame, tabs, false);
		idle();
		Fragment first = tabs.getCurrent();
		assertEquals(0, first.getArguments().getInt("index"));
		// The first page's view sits in the view found as R.id.container; a click on tab1 then
		// hides it, shows page 1 and records the single change "1<0".
		assertSame(activity.findViewById(R.id.container), first.getView().getParent());

		tabs.getView().findViewById(R.id.tab1).performClick();
		idle();
		assertTrue(first.isHidden());
		assertEquals(1, tabs.getCurrent().getArguments().getInt("index"));
		assertTrue(tabs.getCurrent().isVisible());
		assertEquals("[1<0]", tabs.changes.toString());
	}

	public static class Pager extends TabPagerActivity {
		List<Integer> shown = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.test_pager);
			// The titles become the TabLayout's tabs in the same order.
			initTab(new String[] { "A", "B" });
		}

		@Override
		protected void onTabShow(int index) {
			// Called when a tab change shows a page; the initial page 0 is not recorded, so the
			// list holds only [1] after tab B is selected.
			shown.add(index);
		}

		@Override
		protected Fragment onNewFragment(int index) {
			return PageFragment.of(index);
		}
	}

	@Test
	public void pagerTabsFollowThePageAndFitItsHeight() {
		Pager activity = Robolectric.buildActivity(Pager.class).setup().visible().get();
		TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
		AutoFitViewPager viewPager = activity.findViewById(R.id.viewPager);
		idle();
		assertEquals(2, tabLayout.getTabCount());
		assertEquals("A", tabLayout.getTabAt(0).getText().toString());
		assertEquals("B", tabLayout.getTabAt(1).getText().toString());
		// The pager is as high as page 0's 100-pixel view, and after tab B is selected it grows to
		// page 1's 200 pixels.
		assertEquals(100, viewPager.getHeight());

		tabLayout.getTabAt(1).select();
		idle();
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals("[1]", activity.shown.toString());
		// Page 1's view is a direct child of the pager, and getFragment(1) returns the fragment
		// made for index 1.
		assertSame(activity.getFragment(1).getView().getParent(), viewPager);
		assertEquals(1, activity.getFragment(1).getArguments().getInt("index"));
		assertEquals(200, viewPager.getHeight());
	}
}
