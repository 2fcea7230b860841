package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.util.TypedValue;

public class AndroidUtil {

	/** @return the number of pixels in pDp density-independent pixels */
	public static int getDpPixels(Context pContext, int pDp) {
		// Rounded to the nearest pixel: 10 dp on a 1.5 density screen gives 15 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp,
				pContext.getResources().getDisplayMetrics()));
	}
}
