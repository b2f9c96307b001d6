/*
 * Stand-in for the Google Maps v1 add-on's OverlayItem (outside code this build can't have), written from the
 * project's callers: a titled point that an ItemizedOverlay shows.
 */
package com.google.android.maps;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public String getTitle() {
		return mTitle;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
