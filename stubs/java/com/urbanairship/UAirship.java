/*
 * Stand-in for Urban Airship's UAirship (outside code this build can't have), written from the project's
 * callers. The push service is not rebuilt: takeOff keeps the application and its options; no network.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
	private static final UAirship shared = new UAirship();
	private Application application;
	private AirshipConfigOptions options;

	/** The one instance; it exists before takeOff and reports whether takeOff ran. */
	public static UAirship shared() {
		return shared;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared.application = application;
		shared.options = options;
	}

	public boolean isFlying() {
		return application != null;
	}

	public Application getApplicationContext() {
		return application;
	}
}
