package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.valtevo.lostoncampus.database.DatabaseAdapter;

public class Util {

	// one adapter for the whole app: it counts its open() and close() calls
	private static DatabaseAdapter mDatabaseAdapter;

	/**
	 * Synchronized so two threads cannot each create an adapter.
	 */
	public static synchronized DatabaseAdapter getDatabaseAdapter(Context pContext) {
		if (mDatabaseAdapter == null) {
			// The application context keeps the shared adapter from holding on to an activity.
			mDatabaseAdapter = new DatabaseAdapter(pContext.getApplicationContext());
		}
		return mDatabaseAdapter;
	}

	/** @return the versionCode of the installed app */
	public static int getAppVersion(Context pContext) {
		try {
			return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// the app's own package is always installed
			throw new RuntimeException(e);
		}
	}

	/** @return the number with at least two digits, e.g. "07" */
	public static String getDoubleDigitNum(int pNum) {
		if (pNum < 10) {
			return "0" + pNum;
		}
		return "" + pNum;
	}

	/**
	 * @param pTime a four digit time, "HHMM" (e.g. "1730")
	 * @return the time to show, e.g. "5:30 PM"
	 */
	public static String getTimeString(String pTime) {
		int[] time = TimeUtil.getTime(pTime);
		// Hours wrap at 24: "2400" gives 12:00 AM, "0005" gives 12:05 AM, and "1730" gives 5:30
		// PM.
		int hour = time[0] % 24;
		String amPm = hour < 12 ? "AM" : "PM";
		hour = hour % 12;
		if (hour == 0) {
			hour = 12;
		}
		return hour + ":" + getDoubleDigitNum(time[1]) + " " + amPm;
	}
}
