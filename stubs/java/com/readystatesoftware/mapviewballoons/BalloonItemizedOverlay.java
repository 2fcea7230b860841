// Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons): an ItemizedOverlay that opens a balloon on a tapped item.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mMapView;
	private BalloonOverlayView<Item> mBalloonView;
	private int mCurrentFocusedIndex = -1;
	private boolean mShowClose = true;

	public BalloonItemizedOverlay(Drawable pDefaultMarker, MapView pMapView) {
		super(pDefaultMarker);
		mMapView = pMapView;
	}

	/** @return a new, empty balloon */
	protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

	/**
	 * Called once for each new balloon: a tap on it goes to onBalloonTap, and
	 * a close button is added if it is to be shown.
	 */
	public void addExtraBalloonViews(View pBalloonView) {
		pBalloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				onBalloonTap(mCurrentFocusedIndex, getItem(mCurrentFocusedIndex));
			}
		});
		if (mShowClose) {
			ImageView close = new ImageView(pBalloonView.getContext());
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					hideBalloon();
				}
			});
			((ViewGroup) pBalloonView).addView(close, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	/** @return true if the tap on the balloon of item pIndex was handled */
	protected boolean onBalloonTap(int pIndex, Item pItem) {
		return false;
	}

	/** Opens the balloon of item pIndex, closing any other. */
	@Override
	protected final boolean onTap(int pIndex) {
		hideAllBalloons();
		mCurrentFocusedIndex = pIndex;
		Item item = getItem(pIndex);
		mBalloonView = createBalloonOverlayView();
		addExtraBalloonViews(mBalloonView);
		mBalloonView.setData(item);
		// The map is not moved to the item; the real overlay pans to it as the balloon opens.
		mMapView.addView(mBalloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint()));
		return true;
	}

	/** Closes the balloons of every balloon overlay on the map. */
	public void hideAllBalloons() {
		List<Overlay> overlays = mMapView.getOverlays();
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof BalloonItemizedOverlay && overlays.get(i) != this) {
				((BalloonItemizedOverlay<?>) overlays.get(i)).hideBalloon();
			}
		}
		hideBalloon();
	}

	/** Takes this overlay's balloon off the map. */
	protected void hideBalloon() {
		if (mBalloonView != null) {
			mMapView.removeView(mBalloonView);
			mBalloonView = null;
		}
		mCurrentFocusedIndex = -1;
	}

	public void setShowClose(boolean pShowClose) {
		mShowClose = pShowClose;
	}

	/** @return the index of the item whose balloon is open, or -1 */
	public int getCurrentFocusedIndex() {
		return mCurrentFocusedIndex;
	}

	protected MapView getMapView() {
		return mMapView;
	}
}
