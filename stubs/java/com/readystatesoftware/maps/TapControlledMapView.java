// Stand-in for the map balloons library (com.readystatesoftware.maps): a MapView that reports single taps.
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {

	private OnSingleTapListener mSingleTapListener;

	public TapControlledMapView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener pListener) {
		mSingleTapListener = pListener;
	}

	/** The listener hears each single tap before the overlays do. */
	@Override
	protected boolean onMapTap(MotionEvent pEvent) {
		if (mSingleTapListener != null) {
			mSingleTapListener.onSingleTap(pEvent);
		}
		return super.onMapTap(pEvent);
	}
}
