/*
 * Adds child-fragment helpers that replace whatever is in the given container through this
 * fragment's child manager and commit the change.
 */
package x.android.app;

import android.support.v4.app.Fragment;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

	protected void loadChildFragment(int resId, Fragment fragment) {
		getChildFragmentManager().beginTransaction().replace(resId, fragment).commit();
	}

	protected void loadChildFragment(int resId, Fragment fragment, String tag) {
		getChildFragmentManager().beginTransaction().replace(resId, fragment, tag).commit();
	}

}
