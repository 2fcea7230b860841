/*
 * Shows a set of map markers whose tap balloons report which point of interest was chosen. Callers
 * add each marker with its point of interest through addOverlay, then call populateOverlay so the
 * base overlay reads the items through size and createItem. Both lists must stay the same length,
 * because a marker's index selects its point of interest. Taps on a balloon or on its navigate
 * icon go to the listener given at construction. Both draw methods skip the shadow pass.
 */
package com.valtevo.lostoncampus.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;

import java.util.ArrayList;

/**
 * Callers must implement the @class PointOfInterestItemizedOverlay.OnBalloonTapListener
 */
public class PointOfInterestItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	/**
	 * Parallel to mOverlays: entry i is the point of interest for marker i, and addOverlay appends
	 * to both lists together.
	 */
	private ArrayList<PointOfInterestSkelCont> mPois = new ArrayList<PointOfInterestSkelCont>();
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private int mMarkerOffset;
	private OnBalloonTapListener mListener;
	
	public PointOfInterestItemizedOverlay(Drawable defaultMarker, int pMarkerOffsetInPx, MapView mapView, OnBalloonTapListener pListener) {
		// boundCenterBottom anchors the marker so its bottom centre sits on the map point.
		super(boundCenterBottom(defaultMarker), mapView);
		mListener = pListener;
		mMarkerOffset = pMarkerOffsetInPx;
	}
	
	public void addOverlay(OverlayItem overlay, PointOfInterestSkelCont poi) {
		mPois.add(poi);
		mOverlays.add(overlay);
	}
	
	public void populateOverlay() {
		// populate makes the base overlay read size and createItem, so call this after the markers
		// are added.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	@Override
	protected BalloonOverlayView<OverlayItem> createBalloonOverlayView() {
		return new PointOfInterestBalloonOverlayView<OverlayItem>(getMapView().getContext(), mMarkerOffset);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass is drawn, so markers appear without shadows.
		if(!shadow) super.draw(canvas, mapView, shadow);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return(shadow ? false : super.draw(canvas, mapView, shadow, when));
	}
	
	@Override
	public void addExtraBalloonViews(View pBalloonView) {
		View navigateIcon = pBalloonView.findViewById(R.id.balloon_navigate_icon);
		navigateIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// The focused index is read at click time, so the icon reports the marker whose
				// balloon is showing.
				mListener.onBalloonNavigateTapped(mPois.get(getCurrentFocusedIndex()));
			}
		});
		
		super.addExtraBalloonViews(pBalloonView);
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		mListener.onBalloonTapped(mPois.get(index));
		// Returning true marks the tap as handled.
		return(true);
	}
	
	public static interface OnBalloonTapListener {
		public void onBalloonNavigateTapped(PointOfInterestSkelCont pPoi);
		public void onBalloonTapped(PointOfInterestSkelCont pPoi);
	}
	
	public static class PoiOverlayItem extends OverlayItem {
		private String mImageUrl;
		
		public PoiOverlayItem(GeoPoint pGeoPoint, String pPoiName, String pPoiDescription, String pImageUrl) {
			super(pGeoPoint, pPoiName, pPoiDescription);
			mImageUrl = pImageUrl;
		}
		
		public String getImageUrl() { return mImageUrl; }
	}
}
