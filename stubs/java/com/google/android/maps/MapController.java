/*
 * Stand-in for the Google Maps v1 add-on's MapController (outside code this build can't have), written from the
 * project's callers: it moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.moveTo(point, map.zoom);
	}

	/** Sets the zoom level (1 to 21) and returns the level set. */
	public int setZoom(int zoomLevel) {
		map.moveTo(map.center, Math.max(1, Math.min(21, zoomLevel)));
		return map.zoom;
	}
}
