/*
 * Handles GCM push messages and registration events. A message opens NotificationActivity directly
 * when the app's own process is in the foreground, otherwise it posts a status-bar notification
 * that opens the same activity. Registration and unregistration store or clear the ID in
 * UserSettings and then sync settings. The sender ID comes from whitelabel.GCM_SENDER when it is
 * set, else from MeridianApplication.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

import com.google.android.gcm.GCMBaseIntentService;

import meridian.util.UserSettings;

public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected String[] getSenderIds(Context context) {
		// A null or empty white-label sender falls back to the application's sender ID.
		if (whitelabel.GCM_SENDER != null && whitelabel.GCM_SENDER.length() > 0) {
			return new String[] { whitelabel.GCM_SENDER };
		} else {
			return new String[] { MeridianApplication.MERIDIAN_GCM_SENDER_ID };
		}
	}
	
	/**
	 * Errors are not acted on.
	 */
	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// In the foreground the message interrupts as an activity; in the background it waits in
		// the status bar.
		if (appHasFocus(context)) {
			showAlert(context, intent);
		} else {
			showNotification(context, intent);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		System.out.println("Registered for GCM with ID: " + registrationId);
		// The new ID is stored before syncSettings runs; onUnregistered follows the same order
		// with null.
		UserSettings.setGCMRegistrationID(context, registrationId);
		UserSettings.syncSettings(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		UserSettings.setGCMRegistrationID(context, null);
		UserSettings.syncSettings(context);
	}
	
	/**
	 * True only when a running process named exactly like the package has foreground importance,
	 * so a process named package:service does not count; a null process list means not focused.
	 */
	static boolean appHasFocus(Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    String ourAppPackageName = context.getPackageName();
	    // Focus is decided by whether our own process is currently running in the foreground.
	    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    if (processes == null) {
	        return false;
	    }
	    for (ActivityManager.RunningAppProcessInfo process : processes) {
	        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	                && ourAppPackageName.equals(process.processName)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	static void showAlert(Context context, Intent intent) {
		Intent i = NotificationActivity.createIntent(context);
		i.putExtras(intent.getExtras());
		// NEW_TASK is required because the context here is the service, not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	static void showNotification(Context context, Intent intent) {
		// The message text is used as ticker and body; the title is always the app name.
		String message = intent.getStringExtra("message");
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, NotificationActivity.class);
		notificationIntent.putExtras(intent);
		// Marks this path; showAlert does not set this extra.
		notificationIntent.putExtra("notification", true);
		// SINGLE_TOP with CLEAR_TOP brings an existing NotificationActivity forward instead of
		// stacking another.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new pending intent replace the extras
		// of the previous one.
		PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification;
		// Below API 11 the old constructor is used; between 11 and 15 the builder's
		// getNotification is used since build() needs API 16.
		if (Build.VERSION.SDK_INT < 11) {
			notification = new Notification(icon, message, when);
			notification.setLatestEventInfo(context, title, message, pending);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(icon);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setContentIntent(pending);
			builder.setWhen(when);
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			builder.setTicker(message);
			if (Build.VERSION.SDK_INT < 16) {
				notification = builder.getNotification();
			} else {
				notification = builder.build();
			}
		}
		
		// The fixed ID 0 makes each new message replace the previous notification.
		notificationManager.notify(0, notification);
	}
}
