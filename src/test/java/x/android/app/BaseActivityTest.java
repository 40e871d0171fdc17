/*
 * Checks BaseActivity, BaseApplication and BaseFragment under Robolectric through MainActivity,
 * which shows the test_main layout. JUnit builds a new instance for each test, so each gets a
 * fresh activity; tearDown resets the static umengAnalytics flag, and idle runs the main looper so
 * queued fragment transactions take effect before the asserts.
 */
package x.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import x.android.Config;
import x.android.R;
import x.android.interfaces.ToastType;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	public static class MainActivity extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.test_main);
		}
	}

	/**
	 * Field names match view ids in test_main; find fills each field with the view of the same
	 * name.
	 */
	public static class Holder {
		TextView toolbarTitle;
		FrameLayout container;
	}

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@After
	public void tearDown() {
		Config.umengAnalytics = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exitFinishesEveryActivity() {
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The destroyed activity is not finished by exit, so exit reaches only activities still
		// alive.
		MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
		BaseApplication.instance.exit();
		assertTrue(activity.isFinishing());
		assertTrue(second.isFinishing());
		assertFalse(destroyed.isFinishing());
	}

	@Test
	public void toastShowsTheLibraryLayoutWithItsIcon() {
		activity.toast("hi", ToastType.SUCCESS);
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("hi", text.getText().toString());
		Drawable icon = text.getCompoundDrawables()[1];
		// Index 1 of the compound drawables is the top one.
		assertEquals(R.mipmap.xyz_toast_success, shadowOf(icon).getCreatedFromResId());

		// An empty message shows no toast, so the count stays at one.
		activity.toast("", ToastType.INFO);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void loadFragmentWithAndWithoutBackStack() {
		Fragment first = new Fragment();
		activity.loadFragment(R.id.container, first, false);
		Fragment second = new Fragment();
		// The second fragment goes on the back stack, so back restores the first instead of
		// finishing.
		activity.loadFragment(R.id.container, second, "second", true);
		idle();
		assertFalse(first.isAdded());
		assertSame(second, activity.getSupportFragmentManager().findFragmentById(R.id.container));

		activity.onBackPressed();
		idle();
		assertFalse(second.isAdded());
		assertTrue(first.isAdded());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void findBindAndToolbar() {
		Holder holder = activity.find(Holder.class);
		assertSame(activity.findViewById(R.id.toolbarTitle), holder.toolbarTitle);
		assertSame(activity.findViewById(R.id.container), holder.container);

		List<View> clicked = new ArrayList<>();
		// bind gives both ids one listener, which gets the clicked view; the views are recorded
		// here in click order.
		activity.bind(new int[] { R.id.tab0, R.id.tab1 }, clicked::add);
		activity.findViewById(R.id.tab1).performClick();
		activity.findViewById(R.id.tab0).performClick();
		assertEquals(R.id.tab1, clicked.get(0).getId());
		assertEquals(R.id.tab0, clicked.get(1).getId());

		activity.initToolbar("Title");
		// An empty title leaves the one set by initToolbar.
		activity.setToolbarTitle("");
		assertEquals("Title", holder.toolbarTitle.getText().toString());
		activity.setToolbarTitle("Other");
		assertEquals("Other", holder.toolbarTitle.getText().toString());
		// The home item ends the activity.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestPermissionsGivesTheDeniedOnes() {
		List<String[]> results = new ArrayList<>();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// An already granted permission calls back at once with no denied names.
		activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, results::add);
		assertArrayEquals(new String[0], results.get(0));

		String[] asked = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
		activity.requestPermissions(asked, results::add);
		// With one permission still missing, the callback waits for the system result.
		assertEquals(1, results.size());
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		// The result is fed in by hand; only the denied name is handed on.
		activity.onRequestPermissionsResult(requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, results.get(1));
	}

	@Test
	public void analyticsRunInResumeAndPauseWhenOn() {
		// The test takes this file in the files folder as the sign that analytics ran.
		File umeng = new File(activity.getFilesDir(), ".um");
		// With the flag off, a full start and a pause leave no file.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		assertFalse(umeng.exists());

		Config.umengAnalytics = true;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(umeng.exists());
		controller.pause().stop().destroy();
	}

	public static class ParentFragment extends BaseFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout view = new FrameLayout(getContext());
			// The id lets a child fragment be loaded into this view.
			view.setId(R.id.frame);
			return view;
		}
	}

	@Test
	public void loadChildFragmentPutsItInTheFragmentsView() {
		ParentFragment parent = new ParentFragment();
		activity.loadFragment(R.id.container, parent, false);
		idle();
		ParentFragment child = new ParentFragment();
		parent.loadChildFragment(R.id.frame, child);
		idle();
		// The child sits in the parent's view and the activity's manager has nothing at that id,
		// so the child went in below the parent rather than through the activity.
		assertSame(parent.getView(), child.getView().getParent());
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame));
	}
}
