package com.valtevo.lostoncampus.util;

public class MapUtil {

	/** The area a map tile covers, in degrees. */
	public static class BoundingBox {
		public double north;
		public double south;
		public double east;
		public double west;

		/** @return true if the given area overlaps this box */
		public boolean contains(double pNorth, double pSouth, double pEast, double pWest) {
			// Touching edges count as overlap, e.g. a box whose south equals this north.
			return pSouth <= north && pNorth >= south && pWest <= east && pEast >= west;
		}
	}

	/** The tile server counts rows from the south edge, osmdroid from the north. */
	public static int convertOsmToGoogleY(int pY, int pZoom) {
		// At zoom 2 there are 4 rows, so row 0 becomes 3 and row 3 becomes 0.
		return (1 << pZoom) - 1 - pY;
	}

	/** @return the area of the tile x, y (rows counted from the north) at that zoom */
	public static BoundingBox tile2boundingBox(int pX, int pY, int pZoom) {
		BoundingBox bb = new BoundingBox();
		bb.north = tile2lat(pY, pZoom);
		// The next row's north edge is this row's south edge.
		bb.south = tile2lat(pY + 1, pZoom);
		bb.west = tile2lon(pX, pZoom);
		bb.east = tile2lon(pX + 1, pZoom);
		return bb;
	}

	private static double tile2lon(int pX, int pZoom) {
		return pX / Math.pow(2.0, pZoom) * 360.0 - 180;
	}

	private static double tile2lat(int pY, int pZoom) {
		// Inverse Web Mercator: row 0 at any zoom gives about 85.05 degrees north.
		double n = Math.PI - (2.0 * Math.PI * pY) / Math.pow(2.0, pZoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
