// Stand-in for Google Maps API v1 (com.google.android.maps): an overlay of marker items.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private final Point mPoint = new Point();

	public ItemizedOverlay(Drawable pDefaultMarker) {
		mDefaultMarker = pDefaultMarker;
	}

	protected abstract Item createItem(int pIndex);

	public abstract int size();

	/** Reads the items through createItem(0 .. size() - 1). */
	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int pPosition) {
		return mItems.get(pPosition);
	}

	/** Bounds pMarker so that its bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable pMarker) {
		int width = pMarker.getIntrinsicWidth();
		int height = pMarker.getIntrinsicHeight();
		pMarker.setBounds(-width / 2, -height, width - width / 2, 0);
		return pMarker;
	}

	/** Draws the marker at each item's point; no shadow. */
	@Override
	public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
		if (pShadow) {
			return;
		}
		for (int i = 0; i < mItems.size(); i++) {
			pMapView.getProjection().toPixels(mItems.get(i).getPoint(), mPoint);
			pCanvas.save();
			pCanvas.translate(mPoint.x, mPoint.y);
			// Every item gets the default marker, unlike the real class, which uses an item's own
			// marker if it has one.
			mDefaultMarker.draw(pCanvas);
			pCanvas.restore();
		}
	}

	/** Hands a tap on an item's marker to onTap(index), topmost item first. */
	@Override
	public boolean onTap(GeoPoint pPoint, MapView pMapView) {
		Point tap = pMapView.getProjection().toPixels(pPoint, null);
		Rect bounds = mDefaultMarker.getBounds();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			pMapView.getProjection().toPixels(mItems.get(i).getPoint(), mPoint);
			if (bounds.contains(tap.x - mPoint.x, tap.y - mPoint.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** @return true if the tap on item pIndex was handled */
	protected boolean onTap(int pIndex) {
		return false;
	}
}
