/*
 * Shows a map of places and loads them from the server for whatever region is visible. The custom
 * map view compares its center and spans on every draw and, once they have stayed unchanged for
 * 500 ms, calls searchForApps, which builds an apps/search query and starts an async APIHelper
 * call with this activity as listener. The listener methods turn the JSON into AppInfo objects,
 * decide whether a cached list is fresh enough, and pass results to the overlay, which rebuilds
 * its pins. Tapping a pin shows a popup button above it, and tapping that button loads the chosen
 * app through MeridianApplication.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedPlacesActivity extends MapActivity implements APIHelper.APIResponseListener<List<AppInfo>> {
	// how old a cached featured places list can be (in milliseconds)
	private static final long FEATURED_PLACES_CACHE_TIMEOUT = 60 * 60 * 1000;
	/**
	 * Its draw pass drives every search, so it must exist before the first draw.
	 */
	private AppLocationsMapView mapView;
	private AppLocationsOverlay locationsOverlay;
	/**
	 * Set only when the captive-network prompt returns a receiver; onDestroy unregisters it.
	 */
	private BroadcastReceiver connectivityReciever;
	/**
	 * Created in onCreate and released in onDestroy; it tracks requests by their query string so
	 * repeated ones can be skipped.
	 */
	private APIHelper api;
	
	@Override
	public boolean onSearchRequested() {
		// Reports the request as handled without calling super, so no search UI opens here.
		return true;
	}
	
	/**
	 * MapActivity asks this; the map never draws a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new APIHelper(this);
		
		if (Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}
		
		// lastMapCenter starts null, so the first draw always sees a changed region and schedules
		// the first search.
		this.mapView = new AppLocationsMapView(this);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		this.locationsOverlay = new AppLocationsOverlay();
		mapView.getOverlays().add(locationsOverlay);
		// The center is in microdegrees (degrees times one million), as GeoPoint requires.
		mapView.getController().setCenter(new GeoPoint(40313043, -98437500));
		mapView.getController().setZoom(4);
		setContentView(mapView);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		api.release();
		
		// remove the connectivity receiver
		try {
			if (connectivityReciever != null) {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that case is caught and the field cleared.
				unregisterReceiver(connectivityReciever);
			}
		} catch (IllegalArgumentException e) {
			connectivityReciever = null;
		}
		
		if (Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		 super.onResume();
		 
		 if (Dev.DEBUG) {
			 ViewServer.get(this).setFocusedWindow(this);
		 }
	}

	/**
	 * Sends the visible region as center and span in degrees plus the device ID; for example a
	 * center latitude of 40500000 becomes 40.5 and a latitude span of 2000000 becomes 2.0.
	 */
	private void searchForApps() {		
		GeoPoint center = mapView.getMapCenter();
		int lat = center.getLatitudeE6();
		int lon = center.getLongitudeE6();
		int latSpan = mapView.getLatitudeSpan();
		int lonSpan = mapView.getLongitudeSpan();
		
		/*
		 * The GeoPoint values are ints representing the lat/lon times 1000000,
		 * so we have to divide by 1E6 to get degrees.
		 */
		String queryString = "apps/search?lll=" + (lat / 1E6) + "," + (lon / 1E6) + "&lspn=" + (latSpan / 1E6) + "," + (lonSpan / 1E6) +
				"&my_udid=" + Dev.getDeviceID(this);
		
		// An identical region already in flight is not requested again; a duplicate-call error
		// from a race between the check and the call is ignored.
		if (!api.isActive(queryString)) {
			try {
				api.asyncCall(queryString, this);
			} catch (APIHelper.APIDuplicateCallsError e) {}
		}
	}
	
	/**
	 * Keeps the AppInfo with its pin so a tap can recover the full record; getPoint().x and .y are
	 * passed as the GeoPoint's latitude and longitude.
	 */
	private static class AppLocationItem extends OverlayItem {
		public AppInfo location;

		public AppLocationItem(AppInfo location) {
			super(new GeoPoint(location.getPoint().x, location.getPoint().y), location.name, "");
			this.location = location;
		}		
	}
	
	/**
	 * Holds the pins for the latest results and one popup button, created lazily and reused for
	 * every tap; selectedLocation is what that button will load.
	 */
	private class AppLocationsOverlay extends ItemizedOverlay<OverlayItem> {
		private List<AppLocationItem> items = new ArrayList<AppLocationItem>();
		private Button itemView;
		private AppInfo selectedLocation;

		public AppLocationsOverlay() {
			super(
					ItemizedOverlay.boundCenterBottom(
							FeaturedPlacesActivity.this.getResources().getDrawable(R.drawable.da_marker_red)
					)
			);
			
			// ItemizedOverlay reads size() and createItem() only during populate(), so it must run
			// here and after each change to items.
			populate();
		}
		
		/**
		 * Replaces every pin with the given list; an empty list clears the map. The invalidate
		 * redraws the map, and since the region is unchanged the draw does not start another
		 * search.
		 */
		public void setLocations(List<AppInfo> locations) {
			this.items.clear();
			for (AppInfo location : locations) {
				items.add(new AppLocationItem(location));
			}
			populate();
			mapView.invalidate();
		}

		@Override
		protected boolean onTap(int i) {
			if (itemView == null) {
				// inflate the popup for the MapView and add it when user clicks a pin
				itemView = (Button) getLayoutInflater().inflate(R.layout.mr_popup_pointer, null);
				itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						locationSelected(selectedLocation);
					}
				});			
				
				mapView.addView(itemView);
			}
			
			AppLocationItem item = items.get(i);		
			// The click listener is created once, so it reads this field to load whichever pin was
			// tapped last.
			selectedLocation = item.location;
			itemView.setVisibility(View.VISIBLE);
			itemView.setText(item.getTitle());

			 //position the popup button above the pin point
			MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), (0),
					0 - (int) (42f * Dev.DENSITY),
					MapView.LayoutParams.BOTTOM_CENTER);
			// MODE_MAP anchors the popup to the pin's geo point so it moves with the map; the
			// offset lifts it 42 dp above the marker, e.g. 63 px at density 1.5.
			params.mode = MapView.LayoutParams.MODE_MAP;
			itemView.setLayoutParams(params);

			return true;
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			if (itemView != null) {
				// popup is showing; hide it.
				itemView.setVisibility(View.GONE);
			}
			// Hiding first and then delegating lets ItemizedOverlay hit-test the pins and call
			// onTap(int), which shows the popup again when a pin was hit.
			return super.onTap(p, mapView);
		}

		@Override
		protected OverlayItem createItem(int i) {
			// createItem and size both read items, so they always agree with the last populate().
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}
	
	/**
	 * Debounces searches by remembering the last region seen and restarting a timer whenever it
	 * changes.
	 */
	private class AppLocationsMapView extends MapView {
		private GeoPoint lastMapCenter;
		private int lastLatitudeSpan;
		private int lastLongitudeSpan;
		private Handler updateHandler = new Handler();
		private Runnable updateRunnable = new Runnable() {
			public void run() {
				searchForApps();
			}
		};		
		
		public AppLocationsMapView(Context context) {
			super(context, App.MAPS_API_KEY());
		}

		private void updateIfRegionChanged() {
		    // Each change cancels the pending search and schedules a new one, so a pan with
		    // redraws 100 ms apart triggers one search, 500 ms after the last redraw.
		    if (!getMapCenter().equals(lastMapCenter) || getLatitudeSpan() != lastLatitudeSpan || getLongitudeSpan() != lastLongitudeSpan) {
		    	lastMapCenter = getMapCenter();
		    	lastLatitudeSpan = getLatitudeSpan();
		    	lastLongitudeSpan = getLongitudeSpan();
				updateHandler.removeCallbacks(updateRunnable);
				updateHandler.postDelayed(updateRunnable, 500);
		    }
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Run on every draw because the map redraws whenever it is panned or zoomed.
			updateIfRegionChanged();
			super.dispatchDraw(canvas);
		}
	}
	
	private void locationSelected(AppInfo location) {
        // Records an analytics event, then switches to the chosen app using the parent activity as
        // the launching context.
        AnalyticsHelper.trackEvent("Application", "Featured Place Selected", location.trackingPrefix(), -1);
		((MeridianApplication) getApplication()).loadApp(getParent(), location);
	}

	@Override
	public List<AppInfo> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
		// A body that is not a JSON object, or lacks a valid apps array, is reported as an
		// unexpected result rather than as an empty list.
		JSONObject json = response.toJSONObject();
		if (json == null) {
			throw new APIHelper.APIUnexpectedResultException();
		}
		
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		try {
			JSONArray jsonApps = json.getJSONArray("apps");
			for (JSONObject jsonApp : Json.objects(jsonApps)) {
				apps.add(new AppInfo(getBaseContext().getApplicationContext(), jsonApp));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new APIHelper.APIUnexpectedResultException();
		}
		
		return apps;
	}

	@Override
	public boolean useCacheResponse(final APIHelper.APIResponse response, final List<AppInfo> cache) {
		// keep returning until the cache expires
		if (response.getAge() < FEATURED_PLACES_CACHE_TIMEOUT && cache != null && cache.size() > 0) {
			return true;
		} else {
			runOnUiThread(new Runnable() {			
				public void run() {
					if (cache != null) {
						locationsOverlay.setLocations(cache);
					}
				}
			});					
			return false;
		} 		
	}

	@Override
	public boolean apiResponse(APIHelper.APIResponse response, List<AppInfo> apps) {
		// On success the pins are replaced; on failure throwError rethrows the stored error so its
		// type can be checked.
		if (response.didSucceed()) {
			this.locationsOverlay.setLocations(apps);
		} else {
			// check for captive network
			try {
				response.throwError();
			} catch (APIHelper.APICaptiveNetworkError e) {				
				// The refresh callback reruns the search for the current region; the returned
				// receiver is kept so onDestroy can unregister it.
				this.connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(this, new SettingsPromptHandler.SettingsPromptRefreshListener() {

					public void refresh() {
						searchForApps();
					}

					public void canceled() { }
				});
			} catch (Exception e) {			
				e.printStackTrace();
			}
			
			// Shown for every failure, including after the captive-network prompt.
			Toast.makeText(this, R.string.could_not_load, Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
}
