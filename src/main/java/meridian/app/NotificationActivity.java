/*
 * Handles an opened push notification. When the intent carries the notification flag, it opens the
 * pushed content at once and finishes; otherwise it shows the alert text in a dialog whose
 * positive button opens the content and whose negative button records a decline, and either button
 * finishes the activity. loadNotificationContent reads the target app and path from intent extras
 * and either loads another app through MeridianApplication or opens the path in the current app.
 */
package meridian.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import meridian.activity.IntentBuilder;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.MeridianResources;
import meridian.util.ViewServer;

public class NotificationActivity extends Activity {
	
	public static Intent createIntent(Context context) {
		return new Intent(context, NotificationActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().getBooleanExtra("notification", false)) {
			loadNotificationContent();
			finish();
		} else {
			// Debug builds register the window with ViewServer, and onDestroy removes it.
			if (Dev.DEBUG)
				ViewServer.get(this).addWindow(this);
			
			AnalyticsHelper.trackEvent("Application", "Requesting Notified App", App.getCurrent().info.trackingPrefix(), -1);
			
			// The text comes from the com.urbanairship.push.ALERT extra, with the message extra as
			// fallback.
			String message = getIntent().getStringExtra("com.urbanairship.push.ALERT");
			if (message == null)
				message = getIntent().getStringExtra("message");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.positive_notification, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					loadNotificationContent();
					finish();
				}
			}).setNegativeButton(R.string.negative_notification, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					AnalyticsHelper.trackEvent("Application", "Declined Notified App", App.getCurrent().info.trackingPrefix(), -1);
					dialog.cancel();
					finish();
				}
			});
			
			builder.create().show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (Dev.DEBUG)
			ViewServer.get(this).removeWindow(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Dev.DEBUG)
			ViewServer.get(this).setFocusedWindow(this);
	}
	
	private void loadNotificationContent() {
		String appId = getIntent().getStringExtra("appid");
		String appName = getIntent().getStringExtra("appname");
		String appDomain = getIntent().getStringExtra("appdomain");
		String appPath = getIntent().getStringExtra("apppath");
		// A null appId compares false here and returns at the check below.
		boolean notifiedAppIsRunning = App.getCurrent().info.id.equals(appId);
		
		// A push for the current app opens its path, if it has one; a push for another app loads
		// that app, then its path.
		if (appId == null || (appPath == null && notifiedAppIsRunning)) {
			// push points to the current app or no push payload
			return;
		}
		
		AppInfo app = new AppInfo();
		app.id = appId;
		if (appName != null)
			app.name = appName;
		if (appDomain != null)
			app.domain = appDomain;
		
		// Another app is loaded from these fields, as a standard-UI app.
		app.isStandardUI = true;
		
		// Example: an apppath of /maps/1 becomes maps/1, which is appended after the fixed host to
		// the scheme read from the url_scheme resource.
		if (appPath != null && appPath.startsWith("/")) {
			appPath = appPath.substring(1); // remove leading '/'
		}
		
		Uri targetURI = null;
		if (appPath != null) {
			targetURI = Uri.parse(MeridianResources.getString(this, "url_scheme") + "://fakedomain/" + appPath);
		}
		
		// Another app loads together with targetURI, which may be null; in the current app, only a
		// path starts an activity.
		if (!notifiedAppIsRunning) {
			AnalyticsHelper.trackEvent("Application", "Opening Notified App", app.trackingPrefix(), -1);
			((MeridianApplication) getApplication()).loadApp(this, app, targetURI);
		} else if (targetURI != null) {
			AnalyticsHelper.trackEvent("Application", "Opening Notified URL in Current App", app.trackingPrefix(), -1);
			startActivity(IntentBuilder.createIntent(this, targetURI));
		}
	}
	
	
}
