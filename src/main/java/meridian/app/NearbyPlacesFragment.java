/*
 * Shows a list of places near the device. On resume it subscribes to GPS and network location
 * updates, picks the better last-known fix and passes qualifying fixes to searchForApps, which
 * runs an asynchronous search through APIHelper. Cached or fresh results reach appSearchComplete,
 * which refills the shared infos list that NearbyPlacesAdapter reads directly, hides the overlays
 * and notifies the AutoLaunchDelegate. The static lastCheck and lastAccuracy throttle searches for
 * all instances; onPause stops updates and resets lastCheck. A captive-network prompt sets
 * popUpActive, which pauses searches until the prompt's refresh callback clears it.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.view.InfoView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is suppressed because the only constructor takes an
 * AutoLaunchDelegate argument.
 */
@SuppressLint("ValidFragment")
public class NearbyPlacesFragment extends ListFragment implements LocationListener {
    
    /**
     * Accuracy of the fix used by the last search that passed the throttle. A later fix with a
     * smaller value searches even inside the throttle window; the Float.MAX_VALUE start lets any
     * real accuracy qualify.
     */
    private static float lastAccuracy = Float.MAX_VALUE;
    /**
     * Epoch milliseconds of the last search that passed the throttle, shared by all instances; 0
     * lets the next fix search at once.
     */
    private static long lastCheck = 0;
    /**
     * A search runs once more than this many milliseconds have passed since lastCheck, or sooner
     * if accuracy improves.
     */
    private static final long checkInterval = 7000; // 7 seconds
    
    /**
     * Cleared and refilled in place, never replaced, because NearbyPlacesAdapter was built over
     * this same list object.
     */
    private final List<AppInfo> infos = new ArrayList<AppInfo>();
    /**
     * While true, onLocationChanged skips searches; onResume and the prompt's refresh callback
     * clear it.
     */
    private boolean popUpActive = false;
    
    private LocationManager locationManager;
    /**
     * May be null, in which case load notices and item clicks are not forwarded.
     */
    private AutoLaunchDelegate launchDelegate;
    /**
     * Receiver returned by SettingsPromptHandler for a captive-network prompt, unregistered in
     * onDestroy.
     */
    private BroadcastReceiver connectivityReciever;
    private APIHelper api;
    
    public NearbyPlacesFragment(AutoLaunchDelegate delegate) {
        super();
        launchDelegate = delegate;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlaceListLayout layout = new PlaceListLayout(getActivity());
        layout.setEmptyTitle(getString(R.string.empty_nearest_title));
        layout.setEmptyMessage(getString(R.string.empty_nearest_message));
        return layout;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // searchForApps needs this helper, and onDestroy releases it.
        api = new APIHelper(getActivity());
        
        setListAdapter(new NearbyPlacesAdapter(getActivity()));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A prompt from before the pause no longer blocks searches.
        popUpActive = false;
        
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        Location networkLocation = null;
        
        // Each provider that exists gets updates with zero minimum time and distance, so every fix
        // reaches onLocationChanged and only the throttle in searchForApps limits searches.
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        // Fixes within five minutes of each other are compared on accuracy, otherwise the newer
        // wins. Example: GPS at 0 ms with accuracy 30 and network at 120000 ms with accuracy 20
        // are 2 minutes apart, so network wins on accuracy; network at 600000 ms would win on
        // recency whatever its accuracy.
        if (bestLocation == null) {
            bestLocation = networkLocation;
        } else if (networkLocation != null) {
            if (Math.abs(networkLocation.getTime() - bestLocation.getTime()) < 1000 * 60 * 5) {
                if (networkLocation.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = networkLocation;
                }
            } else {
                if (networkLocation.getTime() >= bestLocation.getTime()) {
                    bestLocation = networkLocation;
                }
            } 
        }
        
        // The loading overlay appears only while no results are held, so resuming with results
        // keeps the list visible.
        if (infos == null || infos.size() == 0) {
            LoadingView.showInView(getFrame(), LoadingView.WHITE).getLabel().setText(R.string.nearby_places_searching);
        }
        // Without a last-known fix, the first search waits for onLocationChanged.
        if (bestLocation != null) {
            searchForApps(bestLocation);
        } 
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (connectivityReciever != null) {
            try {
                getActivity().unregisterReceiver(connectivityReciever);
            } catch (IllegalArgumentException e) {
                connectivityReciever = null;
            }
        }
        
        api.release();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Removing updates pairs with the requests made in onResume, and zeroing lastCheck lets
        // the next resume search at once.
        locationManager.removeUpdates(this);
        locationManager = null;
        lastCheck = 0;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        if (! popUpActive) {
            searchForApps(location);
        }
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    
    @Override
    public void onProviderEnabled(String provider) { }
    
    @Override
    public void onProviderDisabled(String provider) { }
    
    private void searchForApps(Location location) {
        // Example: lastCheck 10 s ago passes on time alone; 3 s ago with accuracy 15 against
        // lastAccuracy 25 passes on accuracy; 3 s ago with accuracy 40 is skipped.
        if (System.currentTimeMillis() - lastCheck > checkInterval || location.getAccuracy() < lastAccuracy) {
            // The query carries latitude and longitude, altitude, the accuracy twice and the
            // device ID from Dev.
            final String call = "apps/search?lll=" + location.getLatitude() + "," + location.getLongitude() + "&lalt=" + location.getAltitude() + "&lacc=" + location.getAccuracy() + "," + location.getAccuracy() + "&my_udid=" + Dev.getDeviceID(getActivity());
            
            String call_with_org = call;
            // The org parameter is appended only when whitelabel.ORG_ID has characters.
            if (whitelabel.ORG_ID.length() > 0) {
                call_with_org += "&org=" + whitelabel.ORG_ID;
            }
            
            // A URL already in flight is not started again, and an APIDuplicateCallsError from
            // asyncCall is ignored.
            if (!api.isActive(call_with_org)) {
                try {
                    // Every search uses the same fixed cache key.
                    api.asyncCall(
                            "nearby_places_api_cache_key",
                            call_with_org,
                            new APIHelper.APIResponseListener<List<AppInfo>>() {
                        
                        @Override
                        public List<AppInfo> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
                            // A body that is not a JSON object, or has no apps array, becomes
                            // APIUnexpectedResultException; each entry in apps becomes one
                            // AppInfo.
                            JSONObject json = response.toJSONObject();
                            if (json == null) {
                                throw new APIHelper.APIUnexpectedResultException();
                            } else {
                                ArrayList<AppInfo> newInfos = new ArrayList<AppInfo>();
                                try {
                                    for (JSONObject obj : Json.objects(json.getJSONArray("apps"))) {
                                        newInfos.add(new AppInfo(getActivity().getBaseContext().getApplicationContext(), obj));
                                    }
                                } catch (JSONException e) {
                                    throw new APIHelper.APIUnexpectedResultException();
                                }
                                return newInfos;
                            }
                        }
                        
                        @Override
                        public boolean useCacheResponse(APIHelper.APIResponse response, final List<AppInfo> cache) {
                            // The cached list is shown through appSearchComplete on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appSearchComplete(cache);
                                }
                            });
                            return false;
                        }
                        
                        @Override
                        public boolean apiResponse(APIHelper.APIResponse response, final List<AppInfo> result) {
                            // shouldCache is true only when the response succeeded.
                            final boolean shouldCache;
                            
                            if (response.didSucceed()) {
                                appSearchComplete(result);
                                shouldCache = true;
                            } else {
                                shouldCache = false;
                                try {
                                    // throwError rethrows the failure so its type chooses the
                                    // branch: a captive network gets a settings prompt, and any
                                    // other error shows the load-failed notice.
                                    response.throwError();
                                } catch (APIHelper.APICaptiveNetworkError redirectError) {
                                    connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(getActivity(), 
                                            new SettingsPromptHandler.SettingsPromptRefreshListener() {

                                        @Override
                                        public void refresh() {
                                            popUpActive = false;
                                        }

                                        @Override
                                        public void canceled() { }

                                    });
                                    // Searches pause only when the prompt actually returned a
                                    // receiver.
                                    if (connectivityReciever != null) {
                                        popUpActive = true;
                                    }
                                    redirectError.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    appSearchFailed();
                                }
                            }
                            
                            return shouldCache;
                        }
                    });
                } catch (APIHelper.APIDuplicateCallsError e) { }
            }
            
            // Updated after every search that passed the throttle, even one skipped as a duplicate
            // call.
            lastAccuracy = location.getAccuracy();
            lastCheck = System.currentTimeMillis();
        }
    }
    
    private ViewGroup getFrame() {
        return (ViewGroup) getView();
    }
    
    /**
     * The list is updated even without a view, but the overlays, the adapter and the delegate are
     * touched only while the view exists.
     */
    private void appSearchComplete(List<AppInfo> newInfos) {
        infos.clear();
        infos.addAll(newInfos);
        
        if (getFrame() != null) {
            LoadingView.hideInView(getFrame());
            InfoView.hideInView(getFrame());
            ((NearbyPlacesAdapter) getListAdapter()).notifyDataSetChanged();
            if (launchDelegate != null) {
                launchDelegate.nearbyPlacesLoaded(newInfos);
            }
            
            // An empty result puts the no-locations notice over the list.
            if (infos.size() == 0) {
                InfoView.showInView(getFrame(), InfoView.WHITE, getString(R.string.nearby_places_no_locations));
            }
        }
    }
    
    private void appSearchFailed() {
        // Results already shown stay after a failed refresh; the failure notice appears only when
        // nothing is loaded.
        if (infos == null || infos.isEmpty()) {
            InfoView.showInView(getFrame(), InfoView.WHITE, getString(R.string.nearby_places_could_not_load));
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (launchDelegate != null) {
            // position indexes infos, the same list the adapter renders.
            AppInfo info = infos.get(position);
            AnalyticsHelper.trackEvent("Application", "Nearby Place Selected", info.trackingPrefix(), -1);
            launchDelegate.launchAppDetail(info);
        }
    }
    
    /**
     * The zero resource IDs go unused because getView builds PlaceListItemView rows itself.
     */
    private class NearbyPlacesAdapter extends ArrayAdapter<AppInfo> {
        public NearbyPlacesAdapter(Context c) {
            super(c, 0, 0, infos);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and its place and style are set again each time.
            if (convertView == null) {
                convertView = new PlaceListItemView(getContext());
            }
            ((PlaceListItemView) convertView).setPlace(infos.get(position));
            ((PlaceListItemView) convertView).setStyle(PlaceListItemView.Style.NEARBY);
            return convertView;
        }
        
    }

}
