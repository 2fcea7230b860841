/*
 * Paints tiles from an osmdroid tile provider over a Google MapView. On each draw it finds the
 * visible latitude and longitude box and projects its corners to tile numbers with Mercator. It
 * then asks the provider for every tile in that range. Tile numbers wrap modulo the tiles per
 * axis, so columns past the edge reuse existing tiles. Each tile that is available is placed by
 * projecting its corners back to screen pixels, and tiles not yet loaded are skipped. The paint
 * only carries the alpha set by setAlpha.
 */
package com.valtevo.lostoncampus.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.MyMath;
import org.osmdroid.views.util.Mercator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class draws the tiles of a {@link MapTileProviderBase} on top of a Google
 * {@link MapView}. It is a subclass of {@link Overlay}.
 */
public class SmoothGoogleMapTileOverlay extends Overlay {
	/*** Class Data ***/
	private static final Logger logger = LoggerFactory.getLogger(SmoothGoogleMapTileOverlay.class);
	private static final boolean DEBUGMODE = false;

	// Source of the tiles
	protected final MapTileProviderBase mTileProvider;

	// Paint Object
	protected final Paint mPaint = new Paint();	

	// Coordinate Manipulation
	private final Rect mTileRect = new Rect();
	private final Point mTilePos = new Point();
	
	/*** Access Data ***/
	public SmoothGoogleMapTileOverlay(final MapTileProviderBase aTileProvider,
                                final ResourceProxy pResourceProxy) {
		if (aTileProvider == null){
			throw new IllegalArgumentException("You must pass a valid tile provider to the tiles overlay.");
		}
		this.mTileProvider = aTileProvider;
	}

	public SmoothGoogleMapTileOverlay(final MapTileProviderBase aTileProvider, final Context aContext) {
		this(aTileProvider, new DefaultResourceProxyImpl(aContext));
	}
	
	/*** Delegate-like Methods ***/
	public void setAlpha(int pAlpha) {
		// Only the alpha matters here: draw copies it onto each tile drawable.
		mPaint.setAlpha(pAlpha);
	}
	
	/*** Zooming and Getters Methods (pretty much just methods for MapTileProviderBase) ***/
	public int getMinimumZoomLevel() {
		return mTileProvider.getMinimumZoomLevel();
	}

	public int getMaximumZoomLevel() {
		return mTileProvider.getMaximumZoomLevel();
	}
	
	public boolean useDataConnection() {
		return mTileProvider.useDataConnection();
	}
	
	public void setUseDataConnection(final boolean aMode) {
		mTileProvider.setUseDataConnection(aMode);
	}
	
	/*** Overriding draw method from superclass **/
	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
	    final Projection pj = osmv.getProjection();

	    // Tiles are requested one zoom level below the MapView's. Their on-screen size comes from
	    // projecting tile corners rather than from a fixed tile size.
	    final int currentZoomLevel = osmv.getZoomLevel()-1;
	    int ULx, ULy, LRx, LRy; // Tiles we must draw
	   
	    // Compute tiles needed to cover mapview (add one for partial usage)
	    final int latSpanE6 = osmv.getLatitudeSpan();
	    final int longSpanE6 = osmv.getLongitudeSpan();
	    // The visible box is the centre plus or minus half the span, in microdegrees. For example,
	    // centre latitude 45000000 with span 2000000 gives top 46000000 and bottom 44000000.
	    final int topLatitudeE6 = osmv.getMapCenter().getLatitudeE6() + (latSpanE6/2);
	    final int leftLongitudeE6 = osmv.getMapCenter().getLongitudeE6() - (longSpanE6/2);
	    final int bottomLatitudeE6 = osmv.getMapCenter().getLatitudeE6() - (latSpanE6/2);		
	    final int rightLongitudeE6 = osmv.getMapCenter().getLongitudeE6() + (longSpanE6/2);
	    // The left-top corner gives the smallest column and row, and the right-bottom corner the
	    // largest, since rows grow southward.
	    Point leftTopXY = Mercator.projectGeoPoint(topLatitudeE6/1E6, leftLongitudeE6/1E6, currentZoomLevel, new Point(0,0));
	    Point rightBottomXY = Mercator.projectGeoPoint(bottomLatitudeE6/1E6, rightLongitudeE6/1E6, currentZoomLevel, new Point(0,0));
	    ULx = leftTopXY.x;
	    LRx = rightBottomXY.x;
	    ULy = leftTopXY.y;
	    LRy = rightBottomXY.y;
	    
	    // How many tiles are needed for zoom level (for wrap around). 
		final int mapTileUpperBound = 1 << currentZoomLevel;
		// Both ranges are inclusive, so rows 10 to 12 and columns 5 to 8 need 3 * 4 = 12 tiles.
		final int needed = (LRy - ULy + 1) * (LRx - ULx + 1);
		mTileProvider.ensureCapacity(needed);
		for (int y = ULy; y <= LRy; y++) {
			for (int x = ULx; x <= LRx; x++) {
				// MyMath.mod keeps indices in 0 to bound-1 even when negative; for example, x = -1
				// with bound 4 gives 3. The unwrapped x and y still set the screen position.
				final int tileY = MyMath.mod(y, mapTileUpperBound);
				final int tileX = MyMath.mod(x, mapTileUpperBound);
				final MapTile tile = new MapTile(currentZoomLevel, tileX, tileY);
				Drawable currentMapTile = mTileProvider.getMapTile(tile);
				
				// A null drawable leaves that slot empty for this frame.
				if (currentMapTile != null) {
					// Calculate our adjusted tile size
					GeoPoint geoPointUL = new GeoPoint((int)(1E6 * Mercator.tile2lat(y,currentZoomLevel)), (int)(1E6 * Mercator.tile2lon(x,currentZoomLevel)));
					GeoPoint geoPointLR = new GeoPoint((int)(1E6 * Mercator.tile2lat(y+1,currentZoomLevel)), (int)(1E6 * Mercator.tile2lon(x+1,currentZoomLevel)));
					Point pointUL = new Point();
					Point pointLR = new Point();
				    pj.toPixels(geoPointUL, pointUL);
				    pj.toPixels(geoPointLR, pointLR);
					
					// The horizontal pixel width is used for both sides of the square.
					int tileSizePx = (int)Math.ceil(pointLR.x - pointUL.x);
					// Compound assignment truncates to int, so this adds one pixel and
					// neighbouring tiles overlap slightly.
					tileSizePx += 1.8; // Fudge factor
					
					// Draw
					GeoPoint gp = new GeoPoint((int)(1E6 * Mercator.tile2lat(y,currentZoomLevel)), (int)(1E6 * Mercator.tile2lon(x,currentZoomLevel)));
				    // The shared mTilePos and mTileRect fields are reused for every tile.
				    pj.toPixels(gp, mTilePos);
				    mTileRect.set(mTilePos.x, mTilePos.y, mTilePos.x + tileSizePx, mTilePos.y + tileSizePx);
				    
					currentMapTile.setBounds(mTileRect);
					// Copying the paint's alpha onto each tile lets setAlpha fade the whole
					// overlay.
					currentMapTile.setAlpha(mPaint.getAlpha());
					currentMapTile.draw(c);
				}
			}
		}
	}
}
