// Stand-in for Google Maps API v1 (com.google.android.maps): a map view that keeps centre, zoom and overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects with Web Mercator on 256 pixel tiles (zoom 1 shows the world in one
 * tile), draws its overlays, pans on drags and hands taps to the overlays.
 * Child views with {@link MapView.LayoutParams} sit bottom-centred on their point.
 */
public class MapView extends ViewGroup {

	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;

	private static final double MAX_LATITUDE = 85.05112878;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController;
	private final Projection mProjection;
	private final GestureDetector mGestureDetector;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	/**
	 * Needs no API key attribute, unlike the Google Maps MapView, which requires one.
	 */
	public MapView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mController = new MapController(this);
		mProjection = new MercatorProjection();
		// Handles only drags and single taps, while the Google Maps MapView also zooms in on a
		// double tap.
		mGestureDetector = new GestureDetector(pContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent pEvent) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent pFirst, MotionEvent pEvent, float pDistanceX, float pDistanceY) {
				double size = worldSize(mZoom);
				setMapCenter(toGeoPoint(lonToX(mCenter.getLongitudeE6(), size) + pDistanceX,
						latToY(mCenter.getLatitudeE6(), size) + pDistanceY, size));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent pEvent) {
				return onMapTap(pEvent);
			}
		});
		// Paints a flat background and never loads map tiles, unlike the Google Maps MapView, so
		// only overlays and child views show.
		setBackgroundColor(0xFFE5E3DF);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** @return the visible span of latitude in microdegrees */
	public int getLatitudeSpan() {
		double size = worldSize(mZoom);
		double y = latToY(mCenter.getLatitudeE6(), size);
		return (int) ((yToLat(y - getHeight() / 2.0, size) - yToLat(y + getHeight() / 2.0, size)) * 1E6);
	}

	/** @return the visible span of longitude in microdegrees */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360E6 / worldSize(mZoom));
	}

	void setMapCenter(GeoPoint pCenter) {
		mCenter = pCenter;
		requestLayout();
		invalidate();
	}

	int setZoom(int pZoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, pZoom));
		requestLayout();
		invalidate();
		return mZoom;
	}

	/**
	 * Hands a single tap to the overlays, topmost first.
	 *
	 * @return true if an overlay handled it
	 */
	protected boolean onMapTap(MotionEvent pEvent) {
		GeoPoint point = mProjection.fromPixels((int) pEvent.getX(), (int) pEvent.getY());
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		mGestureDetector.onTouchEvent(pEvent);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas pCanvas) {
		long when = getDrawingTime();
		boolean redraw = false;
		for (int i = 0; i < mOverlays.size(); i++) {
			Overlay overlay = mOverlays.get(i);
			redraw |= overlay.draw(pCanvas, this, true, when);
			redraw |= overlay.draw(pCanvas, this, false, when);
		}
		super.dispatchDraw(pCanvas);
		if (redraw) {
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int pWidthSpec, int pHeightSpec) {
		measureChildren(pWidthSpec, pHeightSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), pWidthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), pHeightSpec));
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				mProjection.toPixels(((LayoutParams) child.getLayoutParams()).point, point);
				child.layout(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
			} else {
				child.layout(0, 0, width, height);
			}
		}
	}

	static double worldSize(int pZoom) {
		return 256.0 * (1 << (pZoom - 1));
	}

	static double lonToX(int pLongitudeE6, double pSize) {
		return (pLongitudeE6 / 1E6 + 180) / 360 * pSize;
	}

	static double latToY(int pLatitudeE6, double pSize) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, pLatitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * pSize;
	}

	static double yToLat(double pY, double pSize) {
		double n = Math.PI - 2 * Math.PI * pY / pSize;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	static GeoPoint toGeoPoint(double pX, double pY, double pSize) {
		double x = ((pX % pSize) + pSize) % pSize;
		double y = Math.max(0, Math.min(pSize, pY));
		return new GeoPoint((int) Math.round(yToLat(y, pSize) * 1E6),
				(int) Math.round((x / pSize * 360 - 180) * 1E6));
	}

	/** Web Mercator around the current centre */
	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint pIn, Point pOut) {
			Point out = pOut == null ? new Point() : pOut;
			double size = worldSize(mZoom);
			out.x = (int) Math.round(lonToX(pIn.getLongitudeE6(), size)
					- lonToX(mCenter.getLongitudeE6(), size) + getWidth() / 2.0);
			out.y = (int) Math.round(latToY(pIn.getLatitudeE6(), size)
					- latToY(mCenter.getLatitudeE6(), size) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int pX, int pY) {
			double size = worldSize(mZoom);
			return toGeoPoint(lonToX(mCenter.getLongitudeE6(), size) + pX - getWidth() / 2.0,
					latToY(mCenter.getLatitudeE6(), size) + pY - getHeight() / 2.0, size);
		}

		@Override
		public float metersToEquatorPixels(float pMeters) {
			return (float) (pMeters * worldSize(mZoom) / EQUATOR_METERS);
		}
	}

	/**
	 * Places a child view with its bottom centre on a point of the map.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;

		/**
		 * Takes no alignment or pixel offset, unlike the Google Maps MapView.LayoutParams, so a
		 * child always sits bottom-centred on its point.
		 */
		public LayoutParams(int pWidth, int pHeight, GeoPoint pPoint) {
			super(pWidth, pHeight);
			point = pPoint;
		}
	}
}
