package x.android.app;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * Application基类
 */
public class BaseApplication extends Application {

	/**
	 * Set in onCreate. It is null until the application is created.
	 */
	public static BaseApplication instance;

	private List<Activity> activities = new LinkedList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

	}

	public void add(Activity activity) {
		if (activity != null)
			activities.add(activity);
	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every activity passed to add and not yet removed, in the order they were added.
	 */
	public void exit() {
		for (Activity activity : activities)
			if (activity != null)
				activity.finish();
	}

}
