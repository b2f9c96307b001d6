/*
 * Stand-in for the Google Maps v1 add-on's MapActivity (outside code this build can't have), written from the
 * project's callers: the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
