/*
 * Each getter creates its Typeface from a system family name on its first call and returns the
 * same cached object after that. The two caches are independent, so one may be set while the other
 * is still null.
 */
package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.graphics.Typeface;

/** The app's typefaces, taken from the system font families. */
public class Font {

	private static Typeface mRobotoLight;
	private static Typeface mGothamBlack;

	public static Typeface ROBOTO_LIGHT(Context pContext) {
		if (mRobotoLight == null) {
			mRobotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		}
		return mRobotoLight;
	}

	public static Typeface GOTHAM_BLACK(Context pContext) {
		if (mGothamBlack == null) {
			mGothamBlack = Typeface.create("sans-serif-black", Typeface.NORMAL);
		}
		return mGothamBlack;
	}
}
