/*
 * Shows one place's app, starting from the AppInfo in the launching intent. While it loads, it
 * shows a loading label, plus a splash image when whitelabel.APP_ID is non-empty. When a cached
 * copy exists on disk, a background task parses it and displays it first, then asks APIHelper for
 * a newer version; with no cache task pending, onResume makes that request instead.
 * processAPIResponse builds an App from the reply, and apiResponse sends it on to display,
 * refresh, an in-place info update or an error dialog. Display waits in appRefreshRunnable until
 * onStart when the activity is stopped, and location listening follows the same started state.
 */
package meridian.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;

import java.io.File;

import meridian.activity.SearchActivity;
import meridian.activity.WantsBackButton;
import meridian.api.APIHelper;
import meridian.api.AppDownloader;
import meridian.location.LocationHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.Theme;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Fs;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;
import meridian.view.HeaderView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends FragmentActivity implements WantsBackButton, APIHelper.APIResponseListener<App> {
	
	/**
	 * Extra key for the serialized AppInfo; createIntent writes it and onCreate reads it back, and
	 * AutoLaunchActivity puts the same string into AppFragment arguments.
	 */
	public static final String APP_INFO = "meridian.AppInfo";
	public static final String ACTION_PUSH_ALERT = "meridian.PushAlert";
	
	private CachedAppLoadTask cachedAppLoadTask;
	private CachedAppZipLoadTask cachedAppZipLoadTask;
	private APIHelper api;
	
	private AppTabView appTabView;
	private FrameLayout frame;
	private ImageView backgroundImage;
	private Runnable appRefreshRunnable;
	private BroadcastReceiver connectivityReciever;
	
	private AppInfo targetInfo;
	
	private LocationHelper locationHelper;
	/**
	 * True between onStart and onStop; displayApp reads it to choose between showing the app now
	 * and deferring it to onStart.
	 */
	private volatile boolean isRunning = false;
	private boolean isLocationListening = false;
	
	public static Intent createIntent(Context c, AppInfo appInfo, Uri queryString) {
		return new Intent(c, AppActivity.class).putExtra(AppActivity.APP_INFO, appInfo).setData(queryString);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("APP ACTIVITY CREATE!!!");
		super.onCreate(savedInstanceState);
		if(Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}
		
		setContentView(R.layout.app);
		api = new APIHelper(this);

		frame = (FrameLayout) findViewById(R.id.frame);
		frame.setBackgroundColor(0x0);
		
		if(whitelabel.APP_ID.length() > 0) {
			// PLACE ID BRANDED APP, POPULATE Frame WITH IMAGE OF SPLASH SCREEN!
			backgroundImage = new ImageView(this);
			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			backgroundImage.setImageResource(R.drawable.splash);
			frame.addView(backgroundImage);
		}
		
		// The intent must carry APP_INFO: targetInfo is dereferenced just below with no null
		// check.
		targetInfo = (AppInfo) getIntent().getSerializableExtra(APP_INFO);
		
		AnalyticsHelper.trackEvent("Application", "Place Selected", targetInfo.trackingPrefix(), -1);
		LoadingView.showInView(frame, LoadingView.WHITE_LOW).getLabel()
				.setText(getString(R.string.loading_prefix) + targetInfo.name + getString(R.string.loading_sufix));
		
		
		// With an empty id no cache is read, so both task fields stay null and the first load
		// comes from the update check in onResume.
		if(targetInfo.id.length() > 0) {
			File appPath = App.getAppPath(targetInfo.id,this);
			File appStub = new File(appPath, "app.json");
			// Standard-UI apps restore from app.json and others from appdata.json. When the
			// matching file is absent no task starts, so onResume goes straight to the network
			// check.
			if(appStub.exists() && targetInfo.isStandardUI) {
				System.out.println("loading app stub from cache");
				cachedAppLoadTask = (CachedAppLoadTask)(new CachedAppLoadTask().execute(targetInfo, appPath, this));
			} else if(!targetInfo.isStandardUI) {
				File appData = new File(appPath, "appdata.json");
				if(appData.exists()) {
					System.out.println("loading appdata from cache");
					cachedAppZipLoadTask = (CachedAppZipLoadTask)(new CachedAppZipLoadTask().execute(targetInfo, appPath, this));
				}
			}
		}
		// appClosedReceiver finishes this activity on any "meridian.AppClosed" broadcast;
		// onDestroy unregisters it.
		IntentFilter f = new IntentFilter();
		f.addAction("meridian.AppClosed");
		this.registerReceiver(appClosedReceiver, f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}
		api.release();
		this.unregisterReceiver(appClosedReceiver);
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is caught and the field is cleared.
		try {
			if(connectivityReciever != null) {
				this.unregisterReceiver(connectivityReciever);
			}
		} catch(IllegalArgumentException e) {
			connectivityReciever = null;
		}
		
		// Cancelling the tasks stops their results from being delivered to a destroyed activity,
		// because AsyncTask skips onPostExecute once cancelled.
		if(cachedAppLoadTask != null) {
			cachedAppLoadTask.cancel(true);
			cachedAppLoadTask = null;
		}
		if(cachedAppZipLoadTask != null) {
			cachedAppZipLoadTask.cancel(true);
			cachedAppZipLoadTask = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change pins the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void cachedAppLoadComplete(App app) {
		AnalyticsHelper.trackEvent("Application", "Cached App Loaded From Disk", app.info.trackingPrefix(), -1);
		displayApp(app, false);
		// Clearing both task fields lets later onResume calls run their own update check.
		cachedAppLoadTask = null;
		cachedAppZipLoadTask = null;
		checkForNewApp(app.info);
	}
	
	private void checkForNewApp(final AppInfo newInfo) {
		String url = AppDownloader.getQuery(this, newInfo);
		// Only one request per URL runs at a time; a duplicate would raise APIDuplicateCallsError,
		// which is caught and printed here anyway.
		if(!api.isActive(url)) {
			try{api.asyncCall(url, AppActivity.this);}catch(APIHelper.APIDuplicateCallsError e){e.printStackTrace();};
		}
	}
	
	private void appDownloadComplete(App app, AppInfo newInfo) {
		if(app != null) {
			AnalyticsHelper.trackEvent("Application", "Finished App Loading", app.info.trackingPrefix(), -1);
			if(!app.info.isStandardUI) {
				AppDownloader.moveIntoPlace(app);
			}
			// If the downloaded app is the one already current, it is refreshed in place;
			// otherwise it is displayed as a new app.
			if(App.getCurrent().info.id.equals(app.info.id)) {
				refreshApp(app);
			} else {
				displayApp(app,false);
			}
		} else {
			// This can happen when we've queried and just discovered
			// we're up to date
			if(newInfo != null) {
				System.out.println("Current app up to date. Updating app info in-place.");
				App.getCurrent().info = newInfo;
			} else {
				// FAIL!
				System.out.println("APP DOWNLOAD FAILED.");
			}
		}
	}
	
	private void appDownloadError(String message) {
		System.out.println("APP DOWNLOAD ERROR");
		AnalyticsHelper.trackEvent("Application", "Failed App Loading", null, -1);
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Nothing was displayed yet, so leave the activity
				if(appTabView == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}};
		// The dialog cannot be cancelled, so it is dismissed only through OK, which then triggers
		// the listener above.
		AlertDialog dialog = new AlertDialog.Builder(AppActivity.this)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.positive_ok), null)
			.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}
	
	private void refreshApp(final App app) {
		System.out.println("REFRESHING APP");
		AnalyticsHelper.trackEvent("Application", "Refresh App", app.info.trackingPrefix(), -1);
		displayApp(app,true);
	}
	
	private void displayApp(final App app, boolean isRefresh) {
		AnalyticsHelper.trackEvent("Application", "Display App", app.info.trackingPrefix(), -1);
		RecentPlacesFragment.addRecentPlace(app.info, this.getApplication());
		
		// Only the first display swaps the splash image for a new AppTabView; later displays and
		// refreshes reuse that view.
		if(appTabView == null) {
			frame.setBackgroundResource(0);
			frame.setBackgroundColor(0x0);
			if(backgroundImage!=null) {
				frame.removeView(backgroundImage);
			}
			appTabView = new AppTabView(this);
			frame.addView(appTabView);
		}
		
		// When not started, defer the update until onStart
		if(isRunning) { 
			showApp(app); 
		} else { 
			// Shares a lock with onStart, so a pending runnable is set and consumed under one
			// monitor; a second deferred display replaces the first, so only the latest app is
			// shown.
			synchronized(this) { 
				appRefreshRunnable = new Runnable() { 
					@Override 
					public void run() { 
						showApp(app); 
					} 
				}; 
			} 
		}
		
		// Stopping and then restarting resets location listening for the new app; when stopped it
		// stays off until onStart.
		stoplocationListening();
		if(isRunning) {
			startLocationListening();
		}
		LoadingView.hideInView(frame);
		
		// Only a first display opens the launch intent's URI, so refreshes don't navigate again.
		// For data with host "fakedomain" and path /maps/1?x=2, only the path and query are
		// rebuilt and opened. A "fakedomain" URI with no path segments opens nothing. Any other
		// host, or null data, is passed through unchanged.
		if(!isRefresh) {
			String host = getIntent().getData() == null ? null : getIntent().getData().getHost();
			if(host != null && host.length() > 0 && host.equalsIgnoreCase("fakedomain")) {
				if(getIntent().getData().getPathSegments().size() > 0) {
					Uri.Builder builder = new Uri.Builder();
					builder.path(getIntent().getData().getPath());
					builder.query(getIntent().getData().getQuery());
					AppTabView.openUri(this, builder.build());
				}
			} else {
				AppTabView.openUri(this, getIntent().getData());
			}
		}
	}
	
	
	/**
	 * Shows the app in the tab view; the header's menu button (its icon set after the tint) opens
	 * the page that chooses another place.
	 */
	private void showApp(App app) {
		appTabView.setApp(app);
		HeaderView header = (HeaderView) appTabView.findViewById(R.id.header);
		// A LIGHT outer style gets the dark header icon; any other style gets the light one.
		header.getMenuButton().setImageResource(app.theme.outerStyle == Theme.Style.LIGHT ?
				R.drawable.mr_header_icon_meridian_dark : R.drawable.mr_header_icon_meridian_light);
		header.setMenuButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MeridianActivity.createIntent(AppActivity.this));
			}
		});
	}
	
	// -----------------------------------------------------
	
	@Override
	protected void onStart() {
		// Location starts and isRunning is set before the deferred display runs, so the display
		// sees a started activity.
		startLocationListening();
		isRunning = true;
		synchronized(this) {
			if(appRefreshRunnable != null) {
				appRefreshRunnable.run();
				appRefreshRunnable = null;
			}
		}
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		stoplocationListening();
		isRunning = false;
		
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.trackEvent("Application", "Entered Background", null, -1);
		// Urban Airship location tracking is paused only when UAirship is flying and
		// whitelabel.UA_TRACK_LOCATION is set; onResume re-enables it under the same test.
		if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION) {
            UALocationManager.disableLocation();
        }
	}
	@Override
	public void onResume() {
		super.onResume();
		if(Dev.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		AnalyticsHelper.trackEvent("Application", "Entering Foreground", null, -1);
		if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION) {
            UALocationManager.enableLocation();
        }
		// When a cache task is still pending, that task's completion runs the update check
		// instead.
		if(cachedAppLoadTask == null && cachedAppZipLoadTask == null) {
			checkForNewApp(targetInfo);
		}
	}
	
	// --
	
	private void stoplocationListening() {
		// The flag pairs each acquire with one release, so repeated start or stop calls are
		// harmless.
		if(isLocationListening) {
			locationHelper.release();
			isLocationListening = false;
		}
	}
	
	private void startLocationListening() {
		if(!isLocationListening) {
			if(locationHelper==null) {
				locationHelper = new LocationHelper(this);
			}
			locationHelper.acquire(this);
			isLocationListening = true;
		}
	}
	
	// AppCloseBroadcast Receiver
	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();	
		};
	};
	
	
	// -----------------------------------------------------
	
	@Override
	public boolean onSearchRequested() {
		// Because of the short-circuit, the default search runs only when handleSearchRequest
		// returns true.
		return SearchActivity.handleSearchRequest(this)&& super.onSearchRequested();
	}
	
	public void searchClick(View v) {
		onSearchRequested();
	}

	// -----------------------------------------------------

	private class CachedAppLoadTask extends AsyncTask<Object,Void,App> {
		@Override
		protected App doInBackground(Object... args) {
			AppInfo info = (AppInfo) args[0];
			File appPath = (File) args[1];
			Context c = (Context) args[2];
			App app = null;
			
			File appJSON = new File(appPath, "app.json");
			try {
				// A JSONException leaves app null, which onPostExecute treats as having no usable
				// cache.
				JSONObject data = new JSONObject(Fs.read(appJSON));
				app = new App(info, data, c);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return app;
		}
		
		@Override
		protected void onPostExecute(App app) {
			// A null app from a failed parse skips the cached display and goes straight to the
			// update check.
			if(app == null) {
				cachedAppLoadTask = null;
				checkForNewApp(targetInfo);
			} else {
				cachedAppLoadComplete(app);
			}
		}
	}
	
	private class CachedAppZipLoadTask extends AsyncTask<Object,Void,App> {
		@Override
		protected App doInBackground(Object... args) {
			AppInfo info = (AppInfo) args[0];
			File appPath = (File) args[1];
			Context c = (Context) args[2];
	
			// Builds the App straight from the unpacked app directory rather than from app.json.
			return new App(info, appPath, c);
		}
		
		@Override
		protected void onPostExecute(App app) {
			// A cancelled task skips completion, so a destroyed activity is not updated.
			if(!isCancelled()) {
				cachedAppLoadComplete(app);
			}
		}
	}

	
	// -----------------------------------------------------
	
	@Override
	public void onBackPressed() {
		// The tab view gets the first chance at Back; the default action runs when it doesn't
		// handle it or doesn't exist yet.
		if(appTabView==null||!appTabView.handleBackPress(this)) super.onBackPressed();
	}
	@Override
	public void backButtonPressedInChild() {
		// A child screen's back button returns the tab host to its first tab.
		appTabView.getTabHost().setCurrentTab(0);
	}
	
	// -----------------------------------------------------
	
	@Override
	public App processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
		JSONObject rawJson = response.toJSONObject();
		response.clearError();
		App result;
		// Every failure of the legacy path is turned into APIUnexpectedResultException, so callers
		// handle a single type.
		if(rawJson == null) {
			// This is a legacy app, since we didn't get back JSON.
			try {
				String currAppId = App.getCurrent() == null ? null : App.getCurrent().info.id;
				result = AppDownloader.proccessLegacyApp(this, targetInfo, currAppId, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new APIHelper.APIUnexpectedResultException();
			}
		} else {
			// On the JSON path, targetInfo is filled from the response headers and marked standard
			// UI. Its domain is mapped to its id, and the raw response is written as the stub, all
			// before the App is built.
			AppDownloader.populateAppInfoFromHeaders(targetInfo, response.getHeaders());
			targetInfo.isStandardUI = true;
			App.setAppIdForDomain(targetInfo.id, targetInfo.domain, this);
			AppDownloader.writeStubToDisk(this, targetInfo, response.toString());
			try {
				result = new App(targetInfo, rawJson, AppActivity.this);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new APIHelper.APIUnexpectedResultException();
			}
		}
		return result;
	}
	
	@Override
	public boolean apiResponse(APIHelper.APIResponse response, App result) {
		// On success targetInfo is always passed as newInfo, so a null result updates the current
		// app's info in place instead of failing.
		if(response.didSucceed()) {
			appDownloadComplete(result, targetInfo);
		}	else {
			try {
				// The failure is rethrown so it can be sorted by type. A captive network opens a
				// settings prompt whose refresh retries the check and whose cancel finishes only
				// when no app is current. Any other error shows the download error dialog.
				response.throwError();
			} catch(APIHelper.APICaptiveNetworkError e) {
				e.printStackTrace();
				connectivityReciever =  SettingsPromptHandler.promptForCaptiveNetwork(AppActivity.this, new SettingsPromptHandler.SettingsPromptRefreshListener() {
					@Override
					public void refresh() {
						checkForNewApp(targetInfo);
					}
					@Override
					public void canceled() {
						if(App.getCurrent() == null || App.getCurrent().info == null) {
							AppActivity.this.finish();
						}
					}
				});
			} catch(Exception e) {
				appDownloadError(getString(R.string.app_download_error));
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	public boolean useCacheResponse(APIHelper.APIResponse response, App result) {
		// Returns false for every response.
		return false;
	}
}
