/*
 * Integer constants that select a toast kind, INFO or SUCCESS.
 */
package x.android.interfaces;

public interface ToastType {
	int INFO = 1;
	int SUCCESS = 2;
}
