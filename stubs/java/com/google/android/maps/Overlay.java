/*
 * Stand-in for the Google Maps v1 add-on's Overlay (outside code this build can't have), written from the
 * project's callers: something that a MapView draws over the map and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
