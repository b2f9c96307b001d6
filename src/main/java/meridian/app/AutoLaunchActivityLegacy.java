/*
 * Runs at launch and picks which app to open. When whitelabel.APP_ID is set, onResume loads that
 * app directly. Otherwise it listens to the GPS and network providers, sends the best recent fix
 * to the server's apps search, and loads any result marked default. If nothing has loaded after
 * GIVEUP_MILLIS, it opens the places list. The blockUpdates flag gates both searching and result
 * handling: onResume clears it, while onPause and selectLocation set it. A URI arriving in the
 * launch intent or through the link broadcast goes to openUri, which opens it inside the current
 * app or loads the app for the URI's host.
 */
package meridian.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import meridian.activity.IntentBuilder;
import meridian.api.APIHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLaunchActivityLegacy extends Activity implements APIHelper.APIResponseListener<List<AppInfo>>, LocationListener {

	/**
	 * Set in onCreate, so getInstance returns the most recently created activity, or null before
	 * the first one.
	 */
	public static AutoLaunchActivityLegacy instance = null;
	public static AutoLaunchActivityLegacy getInstance() { return instance; }

	// ============================================================================================
	// Properties/Constants
	// ============================================================================================
	private APIHelper api;

	/**
	 * Milliseconds after onResume before giveupRunnable opens the places list, unless an auto
	 * load, selectLocation or onPause removes it first.
	 */
	private static final long GIVEUP_MILLIS = 10000;

	/**
	 * Id of the last app that appSearchComplete loaded, so that repeated default results for the
	 * same id do not load it again.
	 */
	private String lastAutoLaunchedAppId = "";
	/**
	 * The search throttle: a new search runs only if more than checkInterval ms have passed since
	 * lastCheck, or the fix is more accurate (smaller) than lastAccuracy. For example, after a
	 * check at t=0 with accuracy 50, a fix at t=3000 with accuracy 30 searches, one at t=3000 with
	 * accuracy 60 does not, and any fix after t=5000 does.
	 */
	private static final long checkInterval = 5000;
	/**
	 * lastAccuracy and lastCheck are static, so the throttle state carries over to later instances
	 * in the same process.
	 */
	private static float lastAccuracy = Float.MAX_VALUE;
	private static long lastCheck = 0;

	/**
	 * Holds the latest fix that arrived while updates were blocked; the captive network refresh
	 * callback searches with it.
	 */
	private Location currentLocation;
	/**
	 * Set on every onPause; in configured-app mode the next onResume finishes this activity
	 * instead of loading the app again.
	 */
	private boolean secondAccess = false;
	private boolean blockUpdates = false; 
	private LocationManager locationManager;
	private Handler giveupHandler;
	private Runnable giveupRunnable;
	
	private BroadcastReceiver urlStringReciever;
	/**
	 * Receiver returned by the captive network prompt; it is kept so onDestroy can unregister it.
	 */
	private BroadcastReceiver connectivityReciever;

	// ============================================================================================
	// Base Activity
	// ============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Dev.DEBUG) ViewServer.get(this).addWindow(this);
		instance = this;
		setContentView(R.layout.auto_launch);
		api = new APIHelper(this);

		// ANALYTICS
		if(whitelabel.APP_ID.length() > 0 && whitelabel.ANALYTICS_ID.length() > 0) {
			AnalyticsHelper.startSession(whitelabel.ANALYTICS_ID, 30, this);
		} else {
			AnalyticsHelper.startSession("UA-XXXXXX-X", 30, this);
		}

		// Stays empty if the package lookup fails, and is then reported that way as the App
		// Version custom variable.
		String appVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String osPlatform = "Android " + Build.VERSION.RELEASE;
		String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		String appIdentifier = "com.meridian.app";
		if(whitelabel.APP_ID.length() > 0 && whitelabel.BUNDLE_ID.length() > 0) {
			appIdentifier = whitelabel.BUNDLE_ID;
		}
		AnalyticsHelper.setCustomVar(1, "App Version", appVersion, 1);
		AnalyticsHelper.setCustomVar(2, "OS Version", osPlatform, 1);
		AnalyticsHelper.setCustomVar(3, "Device Model", deviceModel, 1);
		AnalyticsHelper.setCustomVar(4, "App Identifier", appIdentifier, 1);
			
		AnalyticsHelper.trackPage("/");
		AnalyticsHelper.trackEvent("Application", "Launched", null, -1);


		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Clears pending API calls before opening the places list, so a search result arriving
		// late cannot also auto-load an app.
		giveupRunnable = new Runnable() {
			@Override
			public void run() {
				api.clear();
				AnalyticsHelper.trackEvent("Application", "Gave up Auto Load", null, -1);
				selectLocation(null);
			}
		};
		giveupHandler = new Handler();

		Uri maybeUrl = getIntent().getData();
		if(Dev.DEBUG) {
		}

		// A launch URI is handled at once, as well as any later URIs that arrive through the link
		// broadcast.
		if(maybeUrl != null) {
			openUri(maybeUrl);
		}
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(IntentBuilder.getMeridianBroadcastLinkAction(this));
		urlStringReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				openUri(IntentBuilder.getMeridianBroadcastLinkExtra(intent));
			}
		};
		// Registered here and unregistered in onDestroy, so links are received for the whole life
		// of the activity, even while it is paused.
		registerReceiver(urlStringReciever, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(urlStringReciever);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is caught and the field is cleared.
		try {
			if(connectivityReciever != null) {
				unregisterReceiver(connectivityReciever);
			}
		} catch(IllegalArgumentException e) {
			connectivityReciever = null;
		}
		api.release();
		super.onDestroy();
		if(Dev.DEBUG) ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Builds an AppInfo from the URI host; only a standard_ui query value of exactly "false" turns
	 * off the standard UI. If the current app has a non-empty id equal to the id mapped from the
	 * host, the URI opens within it; otherwise the application loads that app with the URI.
	 */
	public void openUri(Uri uri) {
		AnalyticsHelper.trackEvent("Application", "Open URL", uri.toString(), -1);
		AppInfo appInfo = new AppInfo();
		appInfo.name = "Location";
		appInfo.domain = uri.getHost();
		appInfo.isStandardUI = true;
		String standardUi = uri.getQueryParameter("standard_ui");
		if(standardUi != null && standardUi.equals("false")) {
			appInfo.isStandardUI = false;
		}
		appInfo.id = App.getAppIdForDomain(appInfo.domain, this);

		if(App.getCurrent().info.id.length() > 0 && App.getCurrent().info.id.equals(appInfo.id)) {
			AppTabView.openUri(this, uri);
		} else { 
			((MeridianApplication) getApplication()).loadApp(this, appInfo, uri);
		}
	}

	// ============================================================================================
	// UI 
	// ============================================================================================
	public void selectLocation(View v) {
		// Blocking first means fixes or search results arriving after this point cannot also
		// auto-load an app on top of the places list.
		blockUpdates = true;
		// cancel the give-up timer
		giveupHandler.removeCallbacks(giveupRunnable);
		
		AnalyticsHelper.trackEvent("Application", "Show Places", null, -1);

		startActivity(PlacesActivity.createIntent(this));
	}


	// ============================================================================================
	// Location Stuff
	// ============================================================================================

	@Override
	protected void onResume() {
		super.onResume();

		// Unblocks on every resume, so a return from the places list restarts searching.
		blockUpdates = false;
		if(Dev.DEBUG) ViewServer.get(this).setFocusedWindow(this);
		if (whitelabel.APP_ID.length() > 0) {
			// If user hit back, give control to app launch
			if (secondAccess) {
				finish();
			} else {
				// Generate a fake AppInfo for starting the app
				AppInfo fakeInfo = new AppInfo();
				fakeInfo.id = whitelabel.APP_ID;
				fakeInfo.isStandardUI = true;
				fakeInfo.isSDK = false;
				((MeridianApplication) getApplication()).loadApp(this, fakeInfo);
			}
		} else {
			Location gps = null;
			Location net = null;
			// Updates are requested only from providers that exist, with zero minimum time and
			// distance, so every fix reaches onLocationChanged.
			if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, AutoLaunchActivityLegacy.this);
				gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, AutoLaunchActivityLegacy.this);
				net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Starts from the GPS fix. Example: a GPS fix with accuracy 20 and a network fix 3
			// minutes later with accuracy 100 are within 5 minutes, so GPS is kept; if the network
			// fix were 6 minutes newer, it would win on age alone.
			Location location = gps;
			// If both fixes are within 5 minutes of each other, go with better accuracy
			// Otherwise go with the newest
			if (gps == null) {
				location = net;
			} else if (net != null) {
				if (Math.abs(net.getTime() - gps.getTime()) < 1000 * 60 * 5) {
					if (net.getAccuracy() < gps.getAccuracy()) {
						location = net;
					}
				} else if (net.getTime() >= gps.getTime()) {
					location = net;
				}
			}
			// If a fix is found, only allow one less than 10 mins old
			if (location != null && System.currentTimeMillis() - location.getTime() <= 1000 * 60 * 10) {
				searchForApps(location);
			}

			// Give Up in GIVEUP_MILLIS
			giveupHandler.postDelayed(giveupRunnable, GIVEUP_MILLIS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		blockUpdates = true;
		// Clears pending calls and stops location updates so that nothing found while paused
		// triggers a load.
		api.clear();
		
		//make sure if the user leaves this, it starts the app
		secondAccess = true;

		locationManager.removeUpdates(AutoLaunchActivityLegacy.this);
		giveupHandler.removeCallbacks(giveupRunnable);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change forces portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix from either provider goes through the blocking check and the throttle in
		// searchForApps.
		searchForApps(location);
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}

	private void searchForApps(Location location) {
		// While blocked, the fix is only stored for a possible retry after a captive network
		// refresh.
		if(blockUpdates) {
			currentLocation = location;
		} else if(System.currentTimeMillis() - lastCheck > checkInterval || location.getAccuracy() < lastAccuracy) {
			// With latitude 45.5, longitude -122.6 and accuracy 20.0, the call starts
			// "apps/search?lll=45.5,-122.6&lalt=" and goes on with "&lacc=20.0,20.0&my_udid=" and
			// the device id. The same accuracy fills both lacc values.
			String call = "apps/search?";
			String coordinates = "lll=" + location.getLatitude() + "," + location.getLongitude();
			coordinates += "&lalt=" + location.getAltitude();
			coordinates += "&lacc=" + location.getAccuracy() + "," + location.getAccuracy(); // No real horizontal vs vertical results for Android...
			call += coordinates + "&my_udid=" + Dev.getDeviceID(this);
			// An identical call already in flight is not sent again; a duplicate error from
			// asyncCall is ignored for the same reason.
			if(!api.isActive(call)) {
				try {
					api.asyncCall(call, this);
				} catch (APIHelper.APIDuplicateCallsError e) { } // Don't care.
			}
			// The throttle state is updated even when the call was skipped as already active.
			lastAccuracy = location.getAccuracy();
			lastCheck = System.currentTimeMillis();
		}

	}

	private void appSearchComplete(List<AppInfo> results) {
		// Results are dropped while blocked. Each default result with an id different from the
		// last loaded one cancels the give-up timer and is loaded; if several defaults with
		// different ids arrive, each is loaded in order and the last one is remembered.
		if(!blockUpdates) {
			for (AppInfo appInfo : results) {
				if(appInfo.isDefault) {
					AnalyticsHelper.trackEvent("Application", "Auto Load", appInfo.trackingPrefix(), -1);
					System.out.println("Server wants " + appInfo);
					if(!appInfo.id.equals(lastAutoLaunchedAppId)) {
						giveupHandler.removeCallbacks(giveupRunnable);
						((MeridianApplication) getApplication()).loadApp(this, appInfo);
						lastAutoLaunchedAppId = appInfo.id;
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void runTests() {
		// Remove the Give Up Timer so we don't suddenly do the wrong thing
		giveupHandler.removeCallbacks(giveupRunnable);
		AppInfo testInfo = new AppInfo("331004", "Portland Timbers");
		if(App.getAppPath(testInfo.id, this).exists()) {
			App testApp = new App(testInfo, App.getAppPath(testInfo.id, this), this);
			App.setCurrent(testApp);
		}
	}

	// ============================================================================================
	// APIResponseListener<List<AppInfo>> 
	// ============================================================================================
	@Override
	public List<AppInfo> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
		// Parses the "apps" array into AppInfo objects. A missing body, a missing "apps" key or a
		// malformed entry raises APIUnexpectedResultException instead of returning a partial list.
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		JSONObject wrapper = response.toJSONObject();
		if(wrapper == null) {
			throw new APIHelper.APIUnexpectedResultException();
		}
		try {
			for(JSONObject o : Json.objects(wrapper.getJSONArray("apps"))) {
				result.add(new AppInfo(this.getBaseContext().getApplicationContext(), o));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new APIHelper.APIUnexpectedResultException();
		}
		return result;
	}

	@Override
	public boolean useCacheResponse(APIHelper.APIResponse response, List<AppInfo> currentCachedResult) {
		// Cached responses are never used, so each search reflects the current location.
		return false;
	}

	@Override
	public boolean apiResponse(APIHelper.APIResponse response, List<AppInfo> result) {
		// Always returns false. On failure, throwError is used to classify the error: a captive
		// network shows a settings prompt whose cancel opens the places list and whose refresh
		// unblocks and searches again with the stored fix; any other error is only printed.
		if(response.didSucceed()) {
			appSearchComplete(result);
		} else {
			try {
				response.throwError();
			} catch (APIHelper.APICaptiveNetworkError e) {
				connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(this, new SettingsPromptHandler.SettingsPromptRefreshListener() {
					@Override
					public void canceled() {
						selectLocation(null);						
					}
					@Override
					public void refresh() {
						blockUpdates = false;
						if(currentLocation != null) {
							searchForApps(currentLocation);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
