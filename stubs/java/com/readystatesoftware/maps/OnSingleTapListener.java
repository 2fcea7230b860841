// Stand-in for the map balloons library (com.readystatesoftware.maps): single tap callback.
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {

	public boolean onSingleTap(MotionEvent pEvent);
}
