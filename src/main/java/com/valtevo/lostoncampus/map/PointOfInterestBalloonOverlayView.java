package com.valtevo.lostoncampus.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.skripiio.imagespark.ImageLoaderListener;
import com.valtevo.lostoncampus.LostOnCampusApplication;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.AndroidUtil;

import java.util.HashMap;

/**
 * The balloon displayed on the map when a point of interest is tapped.
 */
public class PointOfInterestBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<OverlayItem> {

	private TextView title;
	private TextView snippet;
	private ImageView image;

	public PointOfInterestBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}

	/**
	 * Sets up the balloon view. The balloon will be drawn with the View that is
	 * set here. 
	 */
	@Override
	protected void setupView(Context context, final ViewGroup parent) {
		// The views found here are kept in fields for setBalloonData, so this must run before any
		// data is set.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.poi_balloon_overlay, parent);

		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		image = (ImageView) v.findViewById(R.id.poi_image);
	}

	/**
	 * Sets up the drawing of the balloon. The balloon's data is set here.
	 */
	@Override
	protected void setBalloonData(OverlayItem item, ViewGroup parent) {
		// Map the overlay item's data to the view, using the members
		// that were fetched when the view was created.

		// Set image if OverlayItem represents a Point of Interest
		if(item instanceof PointOfInterestItemizedOverlay.PoiOverlayItem) {
			// Only point-of-interest items have an image to load; other items keep the image view
			// as it is.
			PointOfInterestItemizedOverlay.PoiOverlayItem poiItem = (PointOfInterestItemizedOverlay.PoiOverlayItem)item;
			
	
			// The loader takes a single-entry map from the item's image URL to level 1 and is
			// asked for an image 50 dp in size.
			HashMap<String, Integer> levels = new HashMap<String, Integer>();
			levels.put(poiItem.getImageUrl(), 1);
			LostOnCampusApplication.getImageLoader(getContext()).loadImage(image,
					levels, AndroidUtil.getDpPixels(getContext(), 50),
					new ImageLoaderListener() {
	
							@Override
							public void onImageLoaded(int pStateLevel) {
								
							}
	
							@Override
							public void onImageLoadFailed(int pStateLevel) {
								
							}});
		}
		title.setText(item.getTitle());
		
		// Visibility is set in both branches because the balloon is reused, and a null snippet
		// from an earlier item would otherwise leave it hidden.
		if(item.getSnippet() == null) {
			snippet.setVisibility(View.GONE);
		} else {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(item.getSnippet());
		}
	}

}
