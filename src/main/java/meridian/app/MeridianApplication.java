/*
 * Sets up process-wide services at startup: developer flags, user settings, SSL for a configured
 * white-label app, push registration through GCM directly or through Urban Airship, and the
 * LocalServer singleton. loadApp switches apps by resetting the current App, broadcasting
 * meridian.AppClosed so open MeridianActivity screens finish, and then starting AppActivity. On
 * low memory it empties the shared image cache.
 */
package meridian.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.LocalServer;
import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.UserSettings;

public class MeridianApplication extends Application {
	static final String MERIDIAN_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		Dev.init(this);
		UserSettings.syncSettings(this);
		
		if (whitelabel.APP_ID.length() > 0) {
			MeridianUri.setUseSSL(whitelabel.ALLOW_SSL);
		}
		
		// Direct GCM is used when no app ID is configured (default sender) or when push is on with
		// a GCM sender and no Urban Airship key (white-label sender); otherwise Urban Airship is
		// used only when its production key exists, and with neither, push is not set up.
		if (whitelabel.APP_ID.length() == 0 || (whitelabel.PUSH_ENABLED && whitelabel.GCM_SENDER.length() > 0 && whitelabel.UA_PROD_KEY.length() == 0)) { 
			/* 
			 * Register directly with GCM if no app is configured, or if push uses GCM without Urban Airship
			 */
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				final String regId = GCMRegistrar.getRegistrationId(this);
				// An empty ID means not yet registered; the new ID arrives later in
				// GCMIntentService.onRegistered.
				if (regId.equals("")) {
					GCMRegistrar.register(this, whitelabel.APP_ID.length() != 0 ? whitelabel.GCM_SENDER : MERIDIAN_GCM_SENDER_ID);
				} else { // regID already exists
					System.out.println("Already registered. Using existing registration ID: " + regId);
				}
			} catch (Exception e) {
				// checkDevice and checkManifest throw when the device or manifest lacks GCM
				// support; the failure is logged and startup continues.
				System.out.println("Problem registring for GCM! " + e);
			}
		} else if (whitelabel.UA_PROD_KEY.length() > 0) {
			// set up Urban Airship
			AirshipConfigOptions options = new AirshipConfigOptions();
			options.iapEnabled = false;
			if (whitelabel.UA_DEV_KEY.length() > 0) {
				options.developmentAppKey = whitelabel.UA_DEV_KEY;
				options.developmentAppSecret = whitelabel.UA_DEV_SECRET;
			}
			options.productionAppKey = whitelabel.UA_PROD_KEY;
			options.productionAppSecret = whitelabel.UA_PROD_SECRET;
			// Production mode holds only when development is not forced and this is not a debug
			// build.
			options.inProduction = !whitelabel.FORCE_DEVELOPMENT && !Dev.DEBUG;
			options.analyticsEnabled = true;
			
			if (whitelabel.GCM_SENDER.length() > 0) {
				// Without a GCM sender the default transport is kept and push is not enabled
				// below.
				options.gcmSender = whitelabel.GCM_SENDER;
				options.transport = "gcm";
			}
			
			// takeOff must run before the location and push calls that use the shared instance.
			UAirship.takeOff(this, options);
			
			if (whitelabel.UA_TRACK_LOCATION) {
				UALocationManager.init();
				UALocationManager.enableLocation();
			}			
			if (whitelabel.GCM_SENDER.length() > 0) {
				PushManager.enablePush();
				PushManager.shared().setIntentReceiver(UAIntentReceiver.class);
			}
			
			PushPreferences prefs = PushManager.shared().getPreferences();
			System.out.println("Application onCreate - App APID: " + prefs.getPushId());
		}
		
		// Created on every start, whatever push path was taken.
		LocalServer.setInstance(new LocalServer(this));
	}
	
	public void loadApp(Context context, AppInfo appInfo) {
		loadApp(context, appInfo, null);
	}
	
	public void loadApp(Context context, AppInfo appInfo, Uri uri) {
		// The current App is reset and old screens are told to close before the new app starts.
		App.setCurrent(new App());
		sendBroadcast(new Intent().setAction("meridian.AppClosed"));
		context.startActivity(AppActivity.createIntent(context, appInfo, uri));		
	}
	
	@Override
	public void onLowMemory() {
		// when we're low on memory, try to clear our image cache
		App.getImageCache(this).clear();
		super.onLowMemory();
	}	
}
