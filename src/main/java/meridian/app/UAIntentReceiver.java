package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver that Urban Airship's PushManager is given (MeridianApplication). It does with
 * Urban Airship's push intents what GCMIntentService does with GCM's: a push shows in
 * NotificationActivity while the app has focus and in the status bar otherwise, and an opened
 * notification loads its content.
 */
public class UAIntentReceiver extends BroadcastReceiver {
	static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_PUSH_RECEIVED.equals(action)) {
			// The alert is the message that the status-bar notification shows.
			if (intent.getStringExtra("message") == null) {
				// A "message" already in the intent is kept. The alert fills it only when absent.
				intent.putExtra("message", intent.getStringExtra(EXTRA_ALERT));
			}
			if (GCMIntentService.appHasFocus(context)) {
				GCMIntentService.showAlert(context, intent);
			} else {
				GCMIntentService.showNotification(context, intent);
			}
		} else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent i = NotificationActivity.createIntent(context);
			i.putExtras(intent);
			// All push extras are passed on, marked as coming from an opened notification.
			i.putExtra("notification", true);
			// Starting an activity from a receiver's context, outside any activity, needs a new
			// task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
