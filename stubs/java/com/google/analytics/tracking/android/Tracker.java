// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): logs events locally only.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void trackEvent(String pCategory, String pAction, String pLabel, Long pValue) {
		// Only logs; the real Tracker sends the event to Google Analytics.
		Log.d("Tracker", pCategory + "/" + pAction + "/" + pLabel + "/" + pValue);
	}
}
