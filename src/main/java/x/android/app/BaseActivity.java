/*
 * Provides shared Activity behaviour. Each instance registers with the application on create and
 * unregisters on destroy. Resume and pause are forwarded to the analytics agent when
 * Config.umengAnalytics is set, and the toolbar home button acts as back. The helpers here are
 * used by the other base classes: fragment replacement, reflection-based view lookup, bulk click
 * binding, a centred custom toast and a permission request. requestPermissions stores one listener
 * and onRequestPermissionsResult reads it for its own request code, so only the most recently
 * passed listener is called. The toolbar helpers find their views by the resource names toolbar
 * and toolbarTitle in the app package.
 */
package x.android.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import x.android.Config;
import x.android.R;
import x.android.interfaces.OnPermissionListener;
import x.android.interfaces.ToastType;
import x.android.util.StringUtils;

/**
 * Activity基类
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * 权限回调监听
	 */
	private OnPermissionListener permissionListener;

	/**
	 * Registers every activity with the application so BaseApplication.exit can finish them all;
	 * onDestroy removes it again. BaseApplication.onCreate sets instance before any activity is
	 * created.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.instance.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.instance.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause reports are both gated by the same global flag, so they stay paired for
		// each activity.
		if (Config.umengAnalytics)
			MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Config.umengAnalytics)
			MobclickAgent.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up arrow arrives as android.R.id.home and is handled like the back key and
		// consumed; every other item falls through to the superclass.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch (requestCode) {
		// Only answers to requests sent by requestPermissions are handled here. grantResults is
		// parallel to permissions, so each denied entry adds its permission name. For example,
		// permissions {CAMERA, LOCATION} with results {GRANTED, DENIED} pass {LOCATION} to the
		// listener, and an empty array means everything was granted.
		case PERMISSION_REQUEST_CODE:
			if (permissionListener != null) {
				List<String> noPermissions = new ArrayList<>();
				for (int i = 0; i < permissions.length; i++)
					if (grantResults[i] == PackageManager.PERMISSION_DENIED)
						noPermissions.add(permissions[i]);
				permissionListener.onPermission(noPermissions.toArray(new String[noPermissions.size()]));
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * 装入Fragment（使用类名作为TAG，若存在同一Fragment频繁切换，请使用loadFragment(int,Fragment,String,boolean)）
	 * 
	 * @param resId
	 *            FrameLayout ID
	 * @param fragment
	 * @param isBack
	 * @see #loadFragment(int,Fragment,String,boolean)
	 */
	protected void loadFragment(int resId, Fragment fragment, boolean isBack) {
		// Because the class name is used as the tag, two instances of the same Fragment class
		// share a tag, and a lookup by that tag finds only one of them.
		loadFragment(resId, fragment, fragment.getClass().getName(), isBack);
	}

	/**
	 * 装入Fragment
	 *
	 * @param resId
	 *            FrameLayout ID
	 * @param fragment
	 * @param tag
	 * @param isBack
	 *            true是否加入回退栈
	 */
	protected void loadFragment(int resId, Fragment fragment, String tag, boolean isBack) {
		// replace removes the fragments already in resId before adding this one. With isBack the
		// transaction also goes on the back stack, so back restores the previous fragment. commit
		// is asynchronous, so the fragment is not attached yet when this returns.
		if (isBack)
			getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(resId, fragment, tag).commit();
		else
			getSupportFragmentManager().beginTransaction().replace(resId, fragment, tag).commit();
	}

	/**
	 * 使用反射找到View
	 * 
	 * @param clz
	 *            holder clz
	 * @return
	 */
	public <T> T find(Class<T> clz) {
		return find(null, clz);
	}

	/**
	 * 使用反射找到View
	 * 
	 * @param view
	 *            父view
	 * @param clz
	 *            holder clz
	 * @return
	 */
	public <T> T find(View view, Class<T> clz) {
		// Builds a holder by reflection, so clz needs a no-argument constructor. Each declared
		// field whose type is a View is filled with the view whose id has the same name as the
		// field; for example, a TextView field named title gets the view with the id named title.
		// On any reflection or cast failure the stack trace is printed and null is returned.
		try {
			String pkgName = getPackageName();
			Object obj = clz.newInstance();
			Field[] fields = clz.getDeclaredFields();
			for (Field field : fields) {
				if (View.class.isAssignableFrom(field.getType())) {
					int id = getResources().getIdentifier(field.getName(), "id", pkgName);
					// getIdentifier returns 0 for a name unknown in the app package, and the
					// framework's android package is tried next.
					if (id == 0)
						id = getResources().getIdentifier(field.getName(), "id", "android");
					// Private fields need setAccessible before set. Fields that are not Views keep
					// their default values.
					field.setAccessible(true);
					field.set(obj, view == null ? findViewById(id) : view.findViewById(id));
				}
			}
			return (T) obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 绑定多个事件监听器
	 * 
	 * @param ids
	 *            id数组
	 * @param listener
	 */
	public void bind(int[] ids, View.OnClickListener listener) {
		bind(null, ids, listener);
	}

	/**
	 * 绑定多个事件监听器
	 * 
	 * @param view
	 *            父控件
	 * @param ids
	 * @param listener
	 */
	public void bind(View view, int[] ids, View.OnClickListener listener) {
		// When view is null the whole content of the activity is searched, otherwise only that
		// subtree. Each id must resolve in that scope, because the result is used directly.
		for (int id : ids)
			(view == null ? findViewById(id) : view.findViewById(id)).setOnClickListener(listener);
	}

	/**
	 * 提示信息
	 *
	 * @param msg
	 *            提示信息
	 */
	public void toast(String msg) {
		toast(msg, 0);
	}

	/**
	 * 提示信息
	 *
	 * @param msg
	 *            提示信息
	 * @param type
	 *            0默认，1信息，2成功
	 */
	public void toast(String msg, int type) {
		// A null or empty message shows nothing.
		if (TextUtils.isEmpty(msg))
			return;
		View view = View.inflate(this, R.layout.xyz_toast, null);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(msg);
		// type is reused to hold the top drawable id. INFO and SUCCESS map to their icons, and any
		// other value is passed on as-is, so the default 0 means no icon.
		switch (type) {
		case ToastType.INFO:
			type = R.mipmap.xyz_toast_info;
			break;
		case ToastType.SUCCESS:
			type = R.mipmap.xyz_toast_success;
			break;
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(0, type, 0, 0);
		// The toast uses the application context and the inflated custom view, is centred, and is
		// shown for the long duration.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	/**
	 * This request code is matched in onRequestPermissionsResult; every other code goes to the
	 * superclass.
	 */
	private final int PERMISSION_REQUEST_CODE = 123;

	public void requestPermissions(String[] permissions, OnPermissionListener listener) {
		// Null or empty input returns without calling the listener.
		if (permissions == null || permissions.length == 0)
			return;
		this.permissionListener = listener;
		// Only permissions not yet granted are requested. If all are already granted, the listener
		// is called at once with an empty array, the same shape onRequestPermissionsResult gives
		// when nothing was denied.
		List<String> noPermissions = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++)
			if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
				noPermissions.add(permissions[i]);
		if (noPermissions.size() > 0)
			ActivityCompat.requestPermissions(this, noPermissions.toArray(new String[noPermissions.size()]),
					PERMISSION_REQUEST_CODE);
		else if (listener != null)
			listener.onPermission(new String[0]);
	}

	public void initToolbar(String title) {
		initToolbar(title, true);
	}

	public void initToolbar(String title, boolean isHome) {
		// The toolbar is looked up by name, so a layout only needs ids named toolbar and
		// toolbarTitle. Without a toolbar, nothing changes.
		Toolbar toolbar = (Toolbar) findViewById(getResources().getIdentifier("toolbar", "id", getPackageName()));
		if (toolbar == null)
			return;
		// An empty title leaves the custom title view as it is. The action bar's own title is
		// blanked below, so only the custom view shows text.
		if (!StringUtils.isEmpty(title))
			((TextView) findViewById(getResources().getIdentifier("toolbarTitle", "id", getPackageName())))
					.setText(title);
		toolbar.collapseActionView();
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(isHome);
		}
	}

	/**
	 * A non-empty title requires a view named toolbarTitle in the current layout.
	 */
	public void setToolbarTitle(String title) {
		if (!StringUtils.isEmpty(title))
			((TextView) findViewById(getResources().getIdentifier("toolbarTitle", "id", getPackageName())))
					.setText(title);
	}
}
