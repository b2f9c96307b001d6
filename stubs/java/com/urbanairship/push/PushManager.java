/*
 * Stand-in for Urban Airship's PushManager (outside code this build can't have), written from the project's
 * callers: it keeps whether push is on and which receiver takes pushes; no network.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

public class PushManager {
	private static final PushManager shared = new PushManager();
	private final PushPreferences preferences = new PushPreferences();
	private boolean enabled;
	private Class<? extends BroadcastReceiver> intentReceiver;

	public static void enablePush() {
		shared.enabled = true;
	}

	public static PushManager shared() {
		return shared;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
