package net.tortavia.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The app's open activities, oldest first. AppContext adds each activity when it is created and
 * removes it when it is destroyed.
 */
public class AppManager {

	private static AppManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** forgets an activity that has been destroyed */
	public synchronized void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** the most recently opened activity still open, or null */
	public synchronized Activity currentActivity() {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/** the open activity of the given class, or null */
	public synchronized Activity getActivity(Class<?> cls) {
		for (Activity activity : activityStack) {
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}

	/** Finishes every open activity, which ends the app. */
	public void AppExit(Context context) {
		Activity[] activities;
		synchronized (this) {
			activities = activityStack.toArray(new Activity[activityStack.size()]);
			activityStack.clear();
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
