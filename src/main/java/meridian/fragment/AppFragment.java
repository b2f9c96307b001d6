/*
 * Loads and shows one place's app inside a fragment. On create it may read a cached copy from disk
 * on a background task, then asks the server for a newer version through APIHelper. The fragment
 * is its own API listener: processAPIResponse turns the raw response into an App, and apiResponse
 * sends success to appDownloadComplete and failures to a captive-network prompt or an error
 * dialog. appTabView stays null until the first displayApp call, and several paths test it to tell
 * whether anything is on screen. The two cached-task fields also act as a flag that stops onResume
 * from starting a server check while a disk load runs.
 */
package meridian.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;

import java.io.File;

import meridian.activity.BackHandler;
import meridian.activity.WantsBackButton;
import meridian.api.APIHelper;
import meridian.api.AppDownloader;
import meridian.app.AppTabView;
import meridian.app.R;
import meridian.app.RecentPlacesFragment;
import meridian.app.whitelabel;
import meridian.location.LocationHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Fs;
import meridian.util.SettingsPromptHandler;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFragment extends Fragment implements BackHandler, WantsBackButton,
		APIHelper.APIResponseListener<App> {

    /**
     * Argument key for the selected AppInfo; onCreate reads it back with getSerializable, so the
     * value must be a Serializable AppInfo.
     */
    public static final String APP_INFO = "meridian.AppInfo";
	public static final String ACTION_PUSH_ALERT = "meridian.PushAlert";
	/**
	 * Argument key for an optional URL string that displayApp reads on a first display to choose
	 * the starting page.
	 */
	public static final String OPEN_URL = "meridian.openURL";

	private APIHelper api;
	/**
	 * The place being opened; processAPIResponse changes its fields, such as isStandardUI, in
	 * place.
	 */
	private AppInfo targetInfo;
	/**
	 * Receiver returned by the captive-network prompt, kept so onDestroy can unregister it.
	 */
	private BroadcastReceiver connectivityReciever;
	private FrameLayout frame;

	private LocationHelper locationHelper;
	/**
	 * Records whether locationHelper is currently acquired, so that start and stop stay paired and
	 * repeated calls do nothing.
	 */
	private boolean isLocationListening = false;

	/**
	 * Non-null while a disk load runs; onResume skips the server check while either task field is
	 * set.
	 */
	private CachedAppLoadTask cachedAppLoadTask;
	private CachedAppZipLoadTask cachedAppZipLoadTask;

	/**
	 * Null until the first displayApp; the class uses it as the marker that an app is on screen.
	 */
	private AppTabView appTabView;

    /**
     * Puts the AppInfo under APP_INFO and sets the URI as the Intent's data.
     */
    public static Intent createIntent(Context context, AppInfo location, Uri openUri) {
        return new Intent(context, AppFragment.class)
                .putExtra(APP_INFO, location)
                .setData(openUri);
    }

	/**
	 * Handles the "meridian.AppClosed" broadcast registered in onCreate by removing this fragment,
	 * but only while isInLayout reports true.
	 */
	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (isInLayout()) {
                getFragmentManager().beginTransaction().remove(AppFragment.this).commit();
            }
		}
	};

    /**
     * Passes the request to the hosting activity; the tab view's search button calls it.
     */
    private boolean onSearchRequested() {
        return getActivity().onSearchRequested();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("APP ACTIVITY CREATE!!!");
		super.onCreate(savedInstanceState);
		api = new APIHelper(getActivity());
		// The arguments must hold an AppInfo under APP_INFO, because the next line dereferences
		// targetInfo.
		targetInfo = (AppInfo) getArguments().getSerializable(APP_INFO);
		AnalyticsHelper.trackEvent("Application", "Place Selected", targetInfo.trackingPrefix(), -1);

		// if there's a stub check for the full thing in the same place cached apps goes
		if (targetInfo.id.length() > 0) {
			File appPath = App.getAppPath(targetInfo.id, getActivity());
			File appStub = new File(appPath, "app.json");
			// Standard-UI apps load from the app.json stub, and other apps need appdata.json in
			// the same folder; a standard-UI app without a stub starts no task.
			if (appStub.exists() && targetInfo.isStandardUI) {
				System.out.println("loading app stub from cache");
				// The task is kept so that onDestroy can cancel it and onResume can see that a
				// load is pending.
				cachedAppLoadTask = (CachedAppLoadTask) new CachedAppLoadTask().execute(targetInfo, appPath, getActivity());
			} else if (!targetInfo.isStandardUI) {
				File appData = new File(appPath, "appdata.json");
				if (appData.exists()) {
					System.out.println("loading appdata from cache");
					cachedAppZipLoadTask = (CachedAppZipLoadTask) new CachedAppZipLoadTask().execute(targetInfo, appPath, getActivity());
				}
			}
		}

		// Registered on the activity, so onDestroy must unregister it through that same activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		getActivity().registerReceiver(appClosedReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.app, null);
		frame = (FrameLayout) root.findViewById(R.id.frame);

		// A non-empty whitelabel APP_ID puts the splash behind the loading view; displayApp clears
		// that background on first display.
		if (whitelabel.APP_ID.length() > 0)
			frame.setBackgroundResource(R.drawable.splash);

		LoadingView.showInView(frame, LoadingView.WHITE_LOW).getLabel()
				.setText(getString(R.string.loading_prefix) + targetInfo.name + getString(R.string.loading_sufix));

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.release();
		getActivity().unregisterReceiver(appClosedReceiver);

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is caught here and the field cleared.
		try {
			if (connectivityReciever != null)
				getActivity().unregisterReceiver(connectivityReciever);
		} catch (IllegalArgumentException e) {
			connectivityReciever = null;
		}

		// Both cached load tasks are cancelled here, so neither calls cachedAppLoadComplete
		// after destroy.
		if (cachedAppLoadTask != null)
			cachedAppLoadTask.cancel(true);
		if (cachedAppZipLoadTask != null)
			cachedAppZipLoadTask.cancel(true);
	}

	/**
	 * Parses the app.json stub in the background; the params are, in order, the AppInfo, the cache
	 * folder and a Context.
	 */
	private class CachedAppLoadTask extends AsyncTask<Object, Void, App> {
		protected App doInBackground(Object... params) {
			AppInfo info = (AppInfo) params[0];
			File appPath = (File) params[1];
			Context context = (Context) params[2];

			App app = null;

			File appJSON = new File(appPath, "app.json");
			try {
				// A JSON error leaves app null, which onPostExecute treats as having no usable
				// cache.
				JSONObject json = new JSONObject(Fs.read(appJSON));
				app = new App(info, json, context);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return app;
		}

		protected void onPostExecute(App app) {
			// onResume skipped the server check while this task was set, so the field is cleared
			// and the check is started here.
			if (app == null) {
				cachedAppLoadTask = null;
				checkForNewApp(targetInfo);
				return;
			}
			cachedAppLoadComplete(app);
		}
	}

	/**
	 * Builds the App from the cache folder rather than from parsed JSON, with the same parameter
	 * order; its result always goes to cachedAppLoadComplete, since it has no null branch.
	 */
	private class CachedAppZipLoadTask extends AsyncTask<Object, Void, App> {
		protected App doInBackground(Object... params) {
			AppInfo info = (AppInfo) params[0];
			File appPath = (File) params[1];
			Context context = (Context) params[2];

			return new App(info, appPath, context);
		}

		protected void onPostExecute(App app) {
			cachedAppLoadComplete(app);
		}
	}

	/**
	 * Shows the cached copy as a first display, clears both task fields so later resumes may check
	 * again, then asks the server about the same app.
	 */
	private void cachedAppLoadComplete(App app) {
		AnalyticsHelper.trackEvent("Application", "Cached App Loaded From Disk", app.info.trackingPrefix(), -1);
		displayApp(app, false);
		cachedAppLoadTask = null;
		cachedAppZipLoadTask = null;
		checkForNewApp(app.info);
	}

	/**
	 * Builds the query URL for the app and starts a request unless that URL is already active;
	 * results come back through processAPIResponse and apiResponse.
	 */
	private void checkForNewApp(AppInfo info) {
		String urlString = AppDownloader.getQuery(getActivity(), info);
		if (!api.isActive(urlString)) {
			try {
				api.asyncCall(urlString, this);
			} catch (APIHelper.APIDuplicateCallsError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * There are three outcomes: a new App is shown or refreshed; a null app with info keeps the
	 * current app and replaces only its info; with neither, the failure is just logged.
	 */
	private void appDownloadComplete(App app, AppInfo info) {
		if (app != null) {
			AnalyticsHelper.trackEvent("Application", "Finished App Loading", app.info.trackingPrefix(), -1);

			// Non-standard-UI downloads go through AppDownloader.moveIntoPlace before display;
			// standard-UI apps skip this step.
			if (!app.info.isStandardUI)
				AppDownloader.moveIntoPlace(app);

			// If this fragment shows an app with the same id, it refreshes the tab view, and the
			// open-URL handling in displayApp is skipped. Otherwise it is shown as a first
			// display, and the open-URL handling runs.
			if (appTabView != null && App.getCurrent().info.id.equals(app.info.id))
				refreshApp(app);
			else
				displayApp(app, false);
		} else if (info != null) {
			System.out.println("Current app up to date. Updating app info in-place.");
			App.getCurrent().info = info;
		} else {
			System.out.println("APP DOWNLOAD FAILED.");
		}
	}

	/**
	 * The dialog cannot be cancelled, so only the OK button closes it.
	 */
	private void appDownloadError(String message) {
		System.out.println("APP DOWNLOAD ERROR");
		AnalyticsHelper.trackEvent("Application", "Failed App Loading", null, -1);
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.positive_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        // Leaving after an error happens only when nothing has been displayed yet:
                        // the fragment goes with its app page, so the screen that opened it shows again.
                        // Once a cached app is shown, a failed update check keeps it on screen.
                        if (appTabView == null) {
                            ((MeridianStartFragmentManager) getActivity()).removeAppFragment();
                        }
					}
				})
				.create()
				.show();
	}

	/**
	 * Uses displayApp with refresh set to true, so the tab view gets the new app without reopening
	 * a starting URL.
	 */
	private void refreshApp(App app) {
		System.out.println("REFRESHING APP");
		AnalyticsHelper.trackEvent("Application", "Refresh App", app.info.trackingPrefix(), -1);
		displayApp(app, true);
	}

	/**
	 * The first call builds the tab view, swaps the splash for a transparent background and wires
	 * search. Every call then sets the app, re-acquires location, hides the loading view and, when
	 * not refreshing, opens the starting page.
	 */
	private void displayApp(App app, boolean refresh) {
		AnalyticsHelper.trackEvent("Application", "Display App", app.info.trackingPrefix(), -1);
		// Each display, refreshes included, is recorded as a recent place.
		RecentPlacesFragment.addRecentPlace(app.info, getActivity().getApplication());

        if (appTabView == null) {
            frame.setBackgroundResource(0);
            frame.setBackgroundColor(Color.TRANSPARENT);
            appTabView = new AppTabView(getActivity());
            appTabView.findViewById(R.id.mr_searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppFragment.this.onSearchRequested();
                }
            });
            frame.addView(appTabView);
        }
        appTabView.setApp(app);
        // Stopping before starting re-acquires the location helper if it is already listening.
        // While the fragment is stopped it is not listening, and onStart starts it.
        if (isLocationListening) {
            stopLocationListening();
            startLocationListening();
        }
        LoadingView.hideInView(frame);
        if (!refresh) {
            String url = getArguments().getString(OPEN_URL);
            if (url == null) {
                // With no OPEN_URL argument, the tab view is asked to open a null URI.
                AppTabView.openUri(getActivity(), null);
            } else {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                // For the "fakedomain" host (matched without regard to case) only the path and
                // query are passed on, and only when it has at least one path segment. Any other
                // URL, such as the real-domain link the app was opened from, is passed on as it is.
                if (host != null && host.length() > 0 && host.equalsIgnoreCase("fakedomain")) {
                    // A fakedomain URL with no path segments opens nothing, not even the null URI
                    // used when no URL was given.
                    if (uri.getPathSegments() != null && uri.getPathSegments().size() > 0) {

                        Uri.Builder b = new Uri.Builder();
                        b.path(uri.getPath());
                        b.query(uri.getQuery());
                        AppTabView.openUri(getActivity(), b.build());
                    }
                } else {
                    AppTabView.openUri(getActivity(), uri);
                }
            }
        }
	}

	@Override
	public void onStart() {
		// Location listening starts before super.onStart, and onStop releases it before
		// super.onStop.
		startLocationListening();
		super.onStart();
	}

	@Override
	public void onStop() {
		stopLocationListening();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.trackEvent("Application", "Entered Background", null, -1);
		// Urban Airship location is turned off only when the shared UAirship is flying and
		// whitelabel enables location tracking; onResume turns it back on under the same test.
		if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION)
			UALocationManager.disableLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.trackEvent("Application", "Entering Foreground", null, -1);
		if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION)
			UALocationManager.enableLocation();
		// Each resume asks the server for updates unless a disk load is pending; that load starts
		// the check itself when it finishes.
		if (cachedAppLoadTask == null && cachedAppZipLoadTask == null)
			checkForNewApp(targetInfo);
	}

	private void stopLocationListening() {
		if (isLocationListening) {
			// locationHelper is non-null here, because isLocationListening is only set to true
			// after the helper has been created.
			locationHelper.release();
			isLocationListening = false;
		}
	}

	private void startLocationListening() {
		if (!isLocationListening) {
			// Created lazily once, then reused on each later start.
			if (locationHelper == null)
				locationHelper = new LocationHelper(getActivity());
			locationHelper.acquire(getActivity());
			isLocationListening = true;
		}
	}

	@Override
	public void backButtonPressedInChild() {
        // Needs appTabView, which exists only after the first display.
        appTabView.getTabHost().setCurrentTab(0);
	}
    @Override
    public boolean handleBackButton(Object originator) {
        // Before any app is shown this returns false, so the back press is left to the activity.
        return appTabView != null && appTabView.handleBackPress(this);
    }

	@Override
	public App processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
		JSONObject json = response.toJSONObject();
		response.clearError();
		App app;
		// When json is null, the body is handed to the legacy processor along with the id of the
		// app this fragment shows, or "" before it shows one. Any exception it throws becomes
		// APIUnexpectedResultException. Such an app is never standard UI, whatever its link said.
		if (json == null) {
			// Either branch sets isStandardUI, so the cache check in the next onCreate follows the
			// kind of response last received.
			targetInfo.isStandardUI = false;
			try {
				app = AppDownloader.proccessLegacyApp(getActivity(), targetInfo, appTabView == null ? "" : App.getCurrent().info.id, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new APIHelper.APIUnexpectedResultException();
			}
		} else { // we got an app
            // The headers update targetInfo before its id and domain are used to map the domain
            // and to write the stub.
            AppDownloader.populateAppInfoFromHeaders(targetInfo, response.getHeaders());

            targetInfo.isStandardUI = true;

			App.setAppIdForDomain(targetInfo.id, targetInfo.domain, getActivity());

			// The stub is written before parsing, so the write happens even when the JSON below
			// fails to build an App.
			AppDownloader.writeStubToDisk(getActivity(), targetInfo, response.toString());
			try {
				app = new App(targetInfo, json, getActivity());
			} catch (JSONException e) {
				e.printStackTrace();
				throw new APIHelper.APIUnexpectedResultException();
			}
		}

		return app;
	}

	@Override
	public boolean useCacheResponse(APIHelper.APIResponse response, App cache) {
		return false;
	}

	@Override
	public boolean apiResponse(APIHelper.APIResponse response, App result) {
		// Success passes targetInfo, which onCreate already dereferenced, so the logged-failure
		// branch of appDownloadComplete is not reached from here.
		if (response.didSucceed())
			appDownloadComplete(result, targetInfo);
		else {
			try {
				// The failure is rethrown so the catches can sort it: a captive network opens the
				// settings prompt, and anything else shows the error dialog.
				response.throwError();
			} catch (APIHelper.APICaptiveNetworkError e) {
				e.printStackTrace();
				// The receiver returned by the prompt is stored for onDestroy; refresh repeats the
				// server check for the same targetInfo.
				connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(getActivity(), new SettingsPromptHandler.SettingsPromptRefreshListener() {
					@Override
					public void refresh() {
						checkForNewApp(targetInfo);
					}
					@Override
					public void canceled() {
                        // Cancelling removes the fragment only when there is no current app with
                        // info and the fragment is in layout.
                        if ((App.getCurrent() == null || App.getCurrent().info == null) && isInLayout()) {
                            getFragmentManager().beginTransaction().remove(AppFragment.this).commit();
                        }
					}
				});
			} catch (Exception e) {
				appDownloadError(getString(R.string.app_download_error));
				e.printStackTrace();
			}
		}
		// Returns false on every path.
		return false;
	}

}
