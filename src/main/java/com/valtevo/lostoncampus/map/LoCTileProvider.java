/*
 * A tile provider that never supplies a tile: getMapTile always returns null and detach does
 * nothing. Its zoom range comes from the tile-source limits in BaseCampusMapActivity.
 */
package com.valtevo.lostoncampus.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class LoCTileProvider extends MapTileProviderBase {

	public LoCTileProvider(ITileSource pTileSource) {
		super(pTileSource);
	}

	@Override
	public Drawable getMapTile(MapTile pTile) {
		return null;
	}

	@Override
	public void detach() {
		
	}

	@Override
	public int getMinimumZoomLevel() {
		return BaseCampusMapActivity.TILESOURCE_MINZOOM;
	}

	@Override
	public int getMaximumZoomLevel() {
		return BaseCampusMapActivity.TILESOURCE_MAXZOOM;
	}

}
