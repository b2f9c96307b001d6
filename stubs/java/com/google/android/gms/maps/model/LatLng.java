/*
 * Stand-in for Google Play services' LatLng (its real class is in an AAR that this build can't put on the class
 * path), written from the project's callers: a latitude and longitude in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given. Play services clamps latitude to ±90 and wraps longitude into [-180, 180).
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
