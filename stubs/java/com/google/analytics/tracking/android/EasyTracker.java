// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker sInstance;
	private static Tracker sTracker;

	private Context mContext;
	private int mActiveActivities;

	public static synchronized EasyTracker getInstance() {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public static synchronized Tracker getTracker() {
		if (sTracker == null) {
			sTracker = new Tracker();
		}
		return sTracker;
	}

	public void setContext(Context pContext) {
		mContext = pContext.getApplicationContext();
	}

	/**
	 * Only counts starts here; the Google Analytics EasyTracker also reports activities to
	 * analytics.
	 */
	public void activityStart(Activity pActivity) {
		mActiveActivities++;
	}

	public void activityStop(Activity pActivity) {
		mActiveActivities--;
	}
}
