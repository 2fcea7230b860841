// Stand-in for the ImageSpark image loader (com.skripiio.imagespark): downloads, caches and shows images.
package com.skripiio.imagespark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSpark {

	private static final int THREADS = 3;

	private final Bitmap mLoadingBitmap;
	private final Map<String, Bitmap> mCache;
	private final Map<ImageView, Request> mRequests = new WeakHashMap<ImageView, Request>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);

	/**
	 * @param pLoadingBitmap shown until an image arrives
	 * @param pCacheName name of this loader's cache
	 * @param pCacheSize how many bitmaps are kept in memory
	 */
	public ImageSpark(Context pContext, Bitmap pLoadingBitmap, String pCacheName, final int pCacheSize) {
		mLoadingBitmap = pLoadingBitmap;
		mCache = new LinkedHashMap<String, Bitmap>(pCacheSize, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> pEldest) {
				return size() > pCacheSize;
			}
		};
	}

	/**
	 * Shows the loading bitmap in pView, then each image of pLevels (url to
	 * state level) as it arrives; an image of a lower level than the one shown
	 * is not shown. Call on the UI thread.
	 *
	 * @param pSize the size in pixels the images are shown at
	 */
	public void loadImage(final ImageView pView, Map<String, Integer> pLevels, final int pSize,
			final ImageLoaderListener pListener) {
		final Request request = new Request();
		mRequests.put(pView, request);
		pView.setImageBitmap(mLoadingBitmap);
		for (Map.Entry<String, Integer> entry : pLevels.entrySet()) {
			final String url = entry.getKey();
			final int level = entry.getValue();
			Bitmap cached;
			synchronized (mCache) {
				cached = mCache.get(url + "@" + pSize);
			}
			if (cached != null) {
				show(pView, request, level, cached, pListener);
				continue;
			}
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(url, pSize);
					if (bitmap != null) {
						synchronized (mCache) {
							mCache.put(url + "@" + pSize, bitmap);
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							show(pView, request, level, bitmap, pListener);
						}
					});
				}
			});
		}
	}

	/** Sets pBitmap on pView unless pView has been given another request since. */
	private void show(ImageView pView, Request pRequest, int pLevel, Bitmap pBitmap, ImageLoaderListener pListener) {
		if (mRequests.get(pView) != pRequest) {
			return;
		}
		if (pBitmap == null) {
			pListener.onImageLoadFailed(pLevel);
			return;
		}
		if (pLevel >= pRequest.mShownLevel) {
			pRequest.mShownLevel = pLevel;
			pView.setImageBitmap(pBitmap);
		}
		pListener.onImageLoaded(pLevel);
	}

	/** @return the image at pUrl scaled down by powers of two towards pSize, or null */
	private static Bitmap download(String pUrl, int pSize) {
		byte[] data;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				data = out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= pSize && options.outHeight / (sample * 2) >= pSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static class Request {
		int mShownLevel = Integer.MIN_VALUE;
	}
}
