/*
 * Callback that receives an array of permission names.
 */
package x.android.interfaces;

public interface OnPermissionListener {
	void onPermission(String[] permissions);
}
