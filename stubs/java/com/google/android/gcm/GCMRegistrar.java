/*
 * Stand-in for the GCM client library's GCMRegistrar (outside code this build can't have), written from the
 * project's callers. The device's push service is not rebuilt: register() hands the app a registration id made
 * from its package and senders, as the c2dm REGISTRATION broadcast that reaches the app's own receiver.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {}

	/** Throws when the device can't take pushes (GCM needs API level 8). */
	public static void checkDevice(Context context) {
		// Only the API level is checked here. The GCM library also throws when the Google services
		// framework is not installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Throws when the app declares no receiver for the c2dm registration broadcast. */
	public static void checkManifest(Context context) {
		receiver(context);
	}

	/** The id kept from the last registration, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + Arrays.toString(senderIds)).getBytes()).toString();
		context.sendBroadcast(new Intent(ACTION_REGISTRATION)
				.addCategory(context.getPackageName())
				.setComponent(receiver(context))
				.putExtra("registration_id", id));
	}

	static void setRegistrationId(Context context, String id) {
		prefs(context).edit().putString(KEY_REG_ID, id).commit();
	}

	/** The app's receiver of the c2dm registration broadcast, to which the push service addresses it. */
	private static ComponentName receiver(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).addCategory(context.getPackageName()).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in " + context.getPackageName());
		}
		return new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
