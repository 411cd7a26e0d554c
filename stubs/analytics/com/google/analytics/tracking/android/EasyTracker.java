package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's EasyTracker, which no registry here serves: it sends nothing and only
 * logs, under the tag "EasyTracker", each activity start and stop that the app reports.
 */
public class EasyTracker {
	private static EasyTracker sInstance;

	/**
	 * This stub ignores the context, which the SDK's getInstance uses to configure its tracker.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
	}
}
