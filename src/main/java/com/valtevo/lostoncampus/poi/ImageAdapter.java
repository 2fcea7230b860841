/*
 * Supplies a pager with one ImageView per PointOfInterestImage; each view is created in
 * instantiateItem and removed in destroyItem. Each new view starts loading its image through the
 * application's shared image loader. The listener switches the view to a cropped fill when the
 * image arrives, or to a stock warning icon if loading fails. The page object is the view itself,
 * so isViewFromObject only compares references.
 */
package com.valtevo.lostoncampus.poi;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.skripiio.imagespark.ImageLoaderListener;
import com.valtevo.lostoncampus.LostOnCampusApplication;

import java.util.HashMap;

/** Pages of a place's images. */
public class ImageAdapter extends PagerAdapter {

	private Context mContext;
	private PointOfInterestImage[] mImages;
	private int mWidth;
	private int mHeight;

	public ImageAdapter(Context pContext, PointOfInterestImage[] pImages, int pWidth, int pHeight) {
		mContext = pContext;
		mImages = pImages;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup pContainer, int pPosition) {
		final ImageView image = new ImageView(mContext);
		// the loading bitmap stays small in the middle until the image arrives
		image.setScaleType(ScaleType.CENTER);
		image.setContentDescription(mImages[pPosition].getImageName());

		// The loader takes a map from image URL to level; here the page's one URL is given level
		// 1.
		HashMap<String, Integer> levels = new HashMap<String, Integer>();
		levels.put(mImages[pPosition].getImageUrl(), 1);
		// The loader gets one size, the larger of the two dimensions given to the constructor,
		// e.g. 480 for a 480 by 320 pager.
		LostOnCampusApplication.getImageLoader(mContext).loadImage(image, levels, Math.max(mWidth, mHeight),
				new ImageLoaderListener() {

					@Override
					public void onImageLoaded(int pStateLevel) {
						image.setScaleType(ScaleType.CENTER_CROP);
					}

					@Override
					public void onImageLoadFailed(int pStateLevel) {
						image.setImageResource(android.R.drawable.ic_menu_report_image);
					}
				});

		pContainer.addView(image);
		// The returned view is the object the pager later passes to destroyItem and
		// isViewFromObject.
		return image;
	}

	@Override
	public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
		pContainer.removeView((View) pObject);
	}

	@Override
	public boolean isViewFromObject(View pView, Object pObject) {
		return pView == pObject;
	}
}
