/*
 * Stand-in for Urban Airship's UALocationManager (outside code this build can't have), written from the
 * project's callers: it keeps whether location reporting is on; nothing is sent.
 */
package com.urbanairship.location;

public class UALocationManager {
	private static boolean initialized;
	private static boolean enabled;

	public static void init() {
		initialized = true;
	}

	public static void enableLocation() {
		enabled = true;
	}

	public static void disableLocation() {
		enabled = false;
	}
}
