/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (outside code this build can't have), written from
 * the project's callers: it hands each c2dm intent it receives to the app's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context.getPackageName(), getGCMIntentServiceClassName(context)));
		context.startService(intent);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
