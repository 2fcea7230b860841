/*
 * Wraps osmdroid's basic tile provider so that tiles are fetched only when their bounding box
 * passes the campus-bounds check and while they have failed fewer than three times. Each failed
 * request reported by the parent is counted per tile in a concurrent map keyed by an "x-y-zoom"
 * string. getMapTile checks both the campus bounds and that count before delegating to the parent,
 * and a null return means no tile is fetched. Every constructor sets both the count map and the
 * bounds before any tile can be requested.
 */
package com.valtevo.lostoncampus.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.valtevo.lostoncampus.util.MapUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * A tile provider that looks for tile fails and prevents too many needless
 * server requests
 */
public class ErrorCheckingMapTileProviderBasic extends MapTileProviderBasic {
	/**
	 * A tile whose failure count has reached this value is no longer passed to the parent
	 * provider.
	 */
	private static final int NUM_TIMES_TO_FAIL = 3;

	/**
	 * Failure counts keyed by getId strings. Nothing shown here removes entries, so a tile that
	 * reaches the limit stays skipped for the life of this provider.
	 */
	private ConcurrentHashMap<String, Integer> mMapTileFailInfo;

	/**
	 * Four values read from preferences and passed in this order to BoundingBox.contains in
	 * getMapTile.
	 */
	private double[] mCampusBounds;

	public ErrorCheckingMapTileProviderBasic(final Context pContext) {
		super(pContext);
		initialize(pContext);
	}

	public ErrorCheckingMapTileProviderBasic(final Context pContext,
			final ITileSource pTileSource) {
		super(pContext, pTileSource);
		initialize(pContext);
	}

	public ErrorCheckingMapTileProviderBasic(
			final IRegisterReceiver pRegisterReceiver,
			INetworkAvailablityCheck aNetworkAvailablityCheck,
			final ITileSource pTileSource) {
		super(pRegisterReceiver, aNetworkAvailablityCheck, pTileSource);
		// no context to read the campus bounds from: every tile is within them
		mCampusBounds = new double[] { 90, -90, 180, -180 };
		mMapTileFailInfo = new ConcurrentHashMap<String, Integer>();
	}

	private void initialize(Context pContext) {
		mCampusBounds = PreferencesUtil.getCampusMapBounds(pContext);

		mMapTileFailInfo = new ConcurrentHashMap<String, Integer>();
	}

	/**
	 * A tile's count starts at 1 on its first failure and grows by one on each later failure.
	 */
	public void tileFailed(final MapTile pMapTile) {
		String tileStringId = getId(pMapTile);
		if (!mMapTileFailInfo.containsKey(tileStringId)) {
			mMapTileFailInfo.put(tileStringId, 1);
		} else {
			mMapTileFailInfo.put(tileStringId,
					mMapTileFailInfo.get(tileStringId) + 1);
		}
	}

	/**
	 * A tile at x 5, y 12, zoom 16 gives "5-12-16", and getX, getY and getZoom split that string
	 * back on the dashes.
	 */
	public String getId(MapTile pMapTile) {
		return pMapTile.getX() + "-" + pMapTile.getY() + "-"
				+ pMapTile.getZoomLevel();
	}

	public int getX(String pString) {
		return Integer.parseInt(pString.split("-")[0]);
	}

	public int getY(String pString) {
		return Integer.parseInt(pString.split("-")[1]);
	}

	public int getZoom(String pString) {
		return Integer.parseInt(pString.split("-")[2]);
	}

	@Override
	public void mapTileRequestFailed(MapTileRequestState aState) {
		super.mapTileRequestFailed(aState);
		tileFailed(aState.getMapTile());
	}

	@Override
	public void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable) {
		super.mapTileRequestCompleted(aState, aDrawable);
	}

	@Override
	public void setTileRequestCompleteHandler(Handler handler) {
		super.setTileRequestCompleteHandler(handler);
	}

	@Override
	public Drawable getMapTile(final MapTile pMapTile) {
		MapUtil.BoundingBox bb = MapUtil.tile2boundingBox(pMapTile.getX(),
				pMapTile.getY(), pMapTile.getZoomLevel());

		if (!bb.contains(mCampusBounds[0], mCampusBounds[1],
				mCampusBounds[2], mCampusBounds[3])) {
			// Campus is not within this bounding box
			return null;
		} else {

			String tileId = getId(pMapTile);
			if (mMapTileFailInfo.containsKey(tileId)) {
				if (mMapTileFailInfo.get(tileId) >= NUM_TIMES_TO_FAIL) {
					// Tile has failed, don't keep trying
					return null;
				} else {
					// Tile is still under the fail threshold, go ahead and try
					// to load
					return super.getMapTile(pMapTile);
				}
			} else {
				// Tile has not yet failed, go ahead and load
				return super.getMapTile(pMapTile);
			}
		}
	}
}
