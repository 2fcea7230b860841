/*
 * Wraps ScrollView with a flag; while it is off, both touch hooks return false, so drags are
 * neither taken from children nor handled as scrolls. An optional listener gets every scroll
 * position change after the superclass has handled it.
 */
package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A ScrollView whose scrolling can be switched off and that reports its scrolls. */
public class LockableScrollView extends ScrollView {

	public interface ScrollViewListener {
		public void onScrollChanged(LockableScrollView pScrollView, int pX, int pY, int pOldX, int pOldY);
	}

	private boolean mScrollingEnabled = true;
	private ScrollViewListener mScrollViewListener;

	public LockableScrollView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setScrollingEnabled(boolean pEnabled) {
		mScrollingEnabled = pEnabled;
	}

	public void setScrollViewListener(ScrollViewListener pListener) {
		mScrollViewListener = pListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling off, && stops before the super call, so ScrollView never sees the
		// gesture.
		return mScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is optional; with none set, only ScrollView handles the change.
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
