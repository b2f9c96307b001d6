/*
 * Stand-in for Urban Airship's PushPreferences (outside code this build can't have), written from the project's
 * callers: the APID is made once after takeOff and kept in the app's preferences.
 */
package com.urbanairship.push;

import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushPreferences {
	/** This install's push id, or null before takeOff. */
	public String getPushId() {
		if (!UAirship.shared().isFlying()) {
			return null;
		}
		SharedPreferences prefs = UAirship.shared().getApplicationContext().getSharedPreferences("com.urbanairship.push", 0);
		String apid = prefs.getString("apid", null);
		if (apid == null) {
			apid = UUID.randomUUID().toString();
			prefs.edit().putString("apid", apid).commit();
		}
		return apid;
	}
}
