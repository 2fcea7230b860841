// Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons): the balloon shown over a tapped item.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

/**
 * Subclasses build the balloon's content in setupView and fill it in setBalloonData.
 */
public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private final LinearLayout mLayout;

	/**
	 * @param pBalloonBottomOffset space in pixels between the balloon and its point
	 */
	public BalloonOverlayView(Context pContext, int pBalloonBottomOffset) {
		super(pContext);
		setPadding(0, 0, 0, pBalloonBottomOffset);
		mLayout = new LinearLayout(pContext);
		setupView(pContext, mLayout);
		addView(mLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows pItem in the balloon. */
	public void setData(Item pItem) {
		setBalloonData(pItem, mLayout);
	}

	protected abstract void setupView(Context pContext, ViewGroup pParent);

	protected abstract void setBalloonData(Item pItem, ViewGroup pParent);
}
