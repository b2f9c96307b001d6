/*
 * Keeps one process-wide set of location providers, a short history of fixes and a list of pending
 * requests, all static, while each LocationHelper instance tracks only the requests it lodged.
 * acquire lodges a renewing request and starts listening, which builds providers for the current
 * App and sets them up. Providers report to the single MeridianLocationListener, which stores each
 * fix in pastLocations, makes the head of the sorted history lastLocation, feeds it to every
 * active request and broadcasts LOCATION_DID_UPDATE. release withdraws the instance's requests,
 * and listening stops once no request from any helper remains. The history is serialized to the
 * cache directory and reloaded on first construction.
 */
package meridian.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import meridian.model.App;
import meridian.model.MapInfo;
import meridian.util.UserSettings;

/**
 * Helper class for interfacing with sensors and other location sources.
 */
public class LocationHelper {
	private static final boolean DEBUG_LOCATION_HELPER = false;
	/**
	 * Sentinel for timeout arguments and for LocationRequest.timesOutAt, meaning time alone never
	 * ends the request.
	 */
	public static final long NO_TIMEOUT = -1;
	public static final String LOCATION_DID_UPDATE = "meridian.LocationUpdated";
	private static Boolean isListening = false;
	private static final Object listenLock = new Object();
	/**
	 * Requests from every helper instance that the listener still feeds; guarded by listenLock.
	 */
	private static ArrayList<LocationRequest> activeRequests;
	private static MeridianLocationListener locationListener;
	private static ArrayList<MeridianLocationProvider> providers;
	/**
	 * Head of pastLocations as last fed to requests; cleared by stopListening.
	 */
	private static MeridianLocation lastLocation;
	/**
	 * Only the requests this instance lodged, so release can withdraw them without touching other
	 * helpers' requests.
	 */
	private ArrayList<LocationRequest> requests = new ArrayList<LocationRequest>();
	private Context context;
	private static String currentAppId;

	/**
	 * Recent fixes in MeridianLocation sort order, shared by all helpers and persisted by
	 * dumpToFile.
	 */
	private static ArrayList<MeridianLocation> pastLocations;
	private static final int NUM_SAVED_LOCATIONS = 8;

	/**
	 * Defaults used by acquire: an accuracy limit of 200, a 30 s timeout and a 60 s maximum fix
	 * age, which also bounds how old cached fixes may be when loaded or when providers are
	 * rebuilt.
	 */
	static private final int DEFAULT_ACCURACY = 200;
	static private final int DEFAULT_TIMEOUT = 30000; //30 sec
	static private final long DEFAULT_MAX_AGE = 60000; //1 min

	//Call this when backgrounding or shutting down the app, basically anytime you think it necessary
	public static void dumpCachedLocations(Context ctx) {
		// Clears the in-memory history and deletes the cache file; when the list is already empty
		// nothing happens, so an existing file is left in place.
		if (pastLocations != null && pastLocations.size() > 0 && ctx != null) {
			synchronized (pastLocations) {
				pastLocations.clear();
				File cacheDir = ctx.getCacheDir();
				File locationCacheDir = new File(cacheDir, "locations_cache");
				locationCacheDir.mkdir();
				File locationCache = new File(locationCacheDir, "locations");

				if(locationCache.exists()) locationCache.delete();
			}
		}
	}

	/**
	 * Serializes the whole history list as one object into locations_cache/locations, overwriting
	 * any earlier file; an empty list is not written, and I/O or serialization errors are only
	 * printed.
	 */
	private static void dumpToFile(Context ctx) {
		if (pastLocations != null && pastLocations.size() > 0 && ctx != null) {
			synchronized (pastLocations) {
				File cacheDir = ctx.getCacheDir();
				File locationCacheDir = new File(cacheDir, "locations_cache");
				locationCacheDir.mkdir();
				File locationCache = new File(locationCacheDir, "locations");

				try{
					FileOutputStream fos = new FileOutputStream(locationCache);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(pastLocations);
					os.close();        
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads only when the list exists and is still empty, so file contents never mix with live
	 * fixes.
	 */
	private static void preLoadFromFile(Context ctx) {
		if (pastLocations != null && pastLocations.size() <= 0 && ctx != null) {
			synchronized (pastLocations) {
				File cacheDir = ctx.getCacheDir();
				File locationCacheDir = new File(cacheDir, "locations_cache");
				locationCacheDir.mkdir();
				File locationCache = new File(locationCacheDir, "locations");

				if(locationCache.exists()) {
					try{
						FileInputStream fis = new FileInputStream(locationCache);
						ObjectInputStream is = new ObjectInputStream(fis);
						pastLocations = (ArrayList<MeridianLocation>) is.readObject();
						is.close();
					}catch(Exception e){
						e.printStackTrace();
						// An unreadable file is deleted so later loads do not fail on it again.
						locationCache.delete();
					}
				}
				// A file holding a null list would leave pastLocations null, so an empty list is
				// put back.
				if (pastLocations == null) pastLocations = new ArrayList<MeridianLocation>(NUM_SAVED_LOCATIONS);

				Iterator<MeridianLocation> iter = pastLocations.iterator();
				// Example with the 60 s limit: a fix stamped 90 s ago is removed, one from 20 s
				// ago stays.
				Date cutOff = new Date(new Date().getTime() - DEFAULT_MAX_AGE);
				while(iter.hasNext()){
					MeridianLocation pastLocation = iter.next();
					if(pastLocation.timestamp.before(cutOff)) iter.remove();
				}
			}
		}
	}

	/**
	 * The static lists are created on first construction and then shared; the history is preloaded
	 * only when its list is first created, and the instance keeps the application context rather
	 * than the one passed.
	 */
	public LocationHelper(Context ctx) {
		context = ctx.getApplicationContext();
		if (activeRequests == null) activeRequests = new ArrayList<LocationRequest>();
		if (providers == null) providers = new ArrayList<MeridianLocationProvider>();
		if (pastLocations == null) {
			pastLocations = new ArrayList<MeridianLocation>(NUM_SAVED_LOCATIONS);
			preLoadFromFile(ctx);
		}
	} 

	public void acquire(Context context) {
		acquire(context, DEFAULT_MAX_AGE, DEFAULT_TIMEOUT);
	}

	public void acquire(Context context, long maxAgeInMilliseconds) {
		acquire(context, maxAgeInMilliseconds, DEFAULT_TIMEOUT);
	}

	/**
	 * No delegate is attached, so the request's effect is to keep an entry in activeRequests,
	 * which stops the listener from shutting providers down until it times out or release
	 * withdraws it.
	 */
	public void acquire(Context context, long maxAgeInMilliseconds, long timeoutInMilliseconds) {
		// Providers built in startListening attach to this shared listener, so it must exist
		// before startListening runs.
		if (locationListener == null) {
			locationListener = new MeridianLocationListener();
		}
		printMessage("Aquire");
		LocationRequest loc = new LocationRequestRenewing(DEFAULT_ACCURACY, maxAgeInMilliseconds, timeoutInMilliseconds);
		loc.setLocationIfBetter(lastLocation);

		if (context instanceof Activity) {
			loc.source = ((Activity) context).getClass().getSimpleName();
		} else {
			loc.source = "Application";
		}
		lodgeRequest(loc);
		startListening();
	}

	public void release() {
		printMessage("Release");
		dumpToFile(context);
		synchronized(requests){
			Iterator<LocationRequest> i = requests.iterator();
			while(i.hasNext()) {
				LocationRequest lr = i.next();
				// false skips removal from requests because the iterator removes the entry itself;
				// removing through the list inside the loop would break the iteration.
				unLodgeRequest(lr, false);
				i.remove();
			}
		}
		if (locationListener != null) {
			// A null fix makes the listener stop all providers when no request from any helper
			// remains; the history is kept.
			locationListener.onLocationChanged(null, null);
		}
	}

	/**
	 * stopListening empties providers, so the following start rebuilds them even when the app
	 * identifier is unchanged.
	 */
	public static void forceAppChange() {
		if(isListening){
			stopListening();
			startListening();
		}
	}

	/**
	 * Blocks the calling thread, polling every 500 ms until the request holds a valid fix or times
	 * out; on timeout the best fix seen is still returned, which may be null or fail the accuracy
	 * and age checks.
	 */
	public MeridianLocation requestLocationBlocking(int minAccuracyInMeters, long maxAgeInMilliseconds, long timeoutInMilliseconds) {
		LocationRequest loc = new LocationRequest(minAccuracyInMeters, maxAgeInMilliseconds, timeoutInMilliseconds);
		loc.setLocationIfBetter(lastLocation);
		lodgeRequest(loc);
		while (! loc.isLocationValid()) {
			if (loc.isTimedOut()) {
				break;
			}

			// An interrupt is ignored and polling continues.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		unLodgeRequest(loc);
		return loc.getLocation();
	}

	public void requestLocationNonBlocking(LocationServiceResponseDelegate responseDelegate,
			int minAccuraceyInMeters,
			long maxAgeInMilliseconds,
			long timeoutInMilliseconds) {
		// A LocationChecker lodges and waits on the request on a background thread, firing the
		// delegate once when the fix is valid or the timeout passes.
		LocationRequest loc = new LocationRequest(responseDelegate, minAccuraceyInMeters, maxAgeInMilliseconds, timeoutInMilliseconds);
		loc.setLocationIfBetter(lastLocation);
		new LocationChecker().execute(loc);
	}

	public void requestLocationNonBlockingRepeating(LocationServiceResponseDelegate responseDelegate, 
			int minAccuraceyInMeters, 
			long maxAgeInMilliseconds, 
			long intervalInMilliseconds) {
		// The interval is not used; the request never times out and ends only when its delegate
		// reports stillNeeded false. Until then the location listener hands it each new valid fix.
		LocationRequest loc = new LocationRequestRenewing(responseDelegate, minAccuraceyInMeters, maxAgeInMilliseconds, NO_TIMEOUT);
		loc.setLocationIfBetter(lastLocation);
		new LocationChecker().execute(loc);
	}

	private static void startListening(){
		printMessage("Build Providers");
		buildProvidersWithApp(App.getCurrent());
		// The listening flag, providers and requests are guarded by listenLock.
		synchronized(listenLock){
			// Setup runs only on the change from not listening to listening, so repeated acquire
			// calls do not set providers up twice.
			if(!isListening) {
				isListening = true;
				printMessage("Setup");
				for(MeridianLocationProvider p : providers){
					p.setup();
				}
			}
		}
	}

	private static void stopListening(){
		synchronized(listenLock){
			if(isListening){
				printMessage("Shutdown");
				isListening = false;
				// With lastLocation cleared, the next fix the listener accepts counts as a change
				// and reaches the requests.
				lastLocation = null;
				for(MeridianLocationProvider p : providers){
					p.setListener(null);
					p.shutdown();
				}
				providers.clear();
			}
		}
	}

	/**
	 * Reuses providers only when some exist and were built for the same app identifier; otherwise
	 * it stops listening and builds a new set.
	 */
	private static void buildProvidersWithApp(App current) {
		if(providers.size() > 0 && currentAppId != null && current != null && currentAppId.equals(current.getIdentifier())){
			printMessage("Providers are already built.");
		}
		else{
			if(isListening) {
				stopListening();
			}
			synchronized(listenLock){
				// With no current app no provider is built; an app without a context leaves
				// providers and currentAppId unchanged.
				if(current == null){
					currentAppId = null;
				}
				else if(current.context != null){
					// Simulation, chosen by an mseServer of "simulated" or the
					// meridian_force_simulated preference, replaces every other provider.
					if ((current.mseServer != null && current.mseServer.equals("simulated")) || PreferenceManager.getDefaultSharedPreferences(current.context).getBoolean("meridian_force_simulated", false)) {
						printMessage("Simulated Provider Built");
						MeridianLocationProvider p = new SimulatedLocationProvider(current.context, current.getIdentifier());
						p.setListener(locationListener);
						providers.add(p);
					}
					else {
						//location server has priority
						if ( current.locationServer != null && current.locationServer.length() > 0) {
							printMessage("Location Server Provider Built");
							MeridianLocationProvider p = new LocationServerProvider(current.context, current.locationServer, current.info.id);
							p.setListener(locationListener);
							providers.add(p);
						} else if ( UserSettings.allowLocationProviderMSE(current.context) && current.mseServer != null && current.mseServer.length()>0 ) {
							printMessage("MSE Provider Built");
							MeridianLocationProvider p = new MSELocationProvider(current.context, current.mseServer, current.mseUsername, current.msePassword);
							p.setListener(locationListener);
							providers.add(p);
						}

						//system provider
						if (UserSettings.allowLocationProviderSystem(current.context)) {
							printMessage("System Provider Built");
							MeridianLocationProvider p = new SystemLocationProvider(current.context);
							p.setListener(locationListener);
							providers.add(p);
						}

						//QUIPS should only be added if the app is quips enabled!
						if ( UserSettings.allowLocationProviderQUIPS(current.context) && current.quipsEnabled && Build.VERSION.SDK_INT >= 9) {
							printMessage("QUIPS Provider Built");
							//quips location support
							MeridianLocationProvider q = new QuipsLocationProvider(current.context);
							q.enableLogging = true;
							q.setListener(locationListener);
							providers.add(q);
						}
					}

					currentAppId = current.getIdentifier();
					//make sure that we are reporting locations for the right map
					//also make sure we aren't using too old of a location
					Iterator<MeridianLocation> iter = pastLocations.iterator();
					Date cutOff = new Date(new Date().getTime() - DEFAULT_MAX_AGE);
					while(iter.hasNext()){
						MeridianLocation l = iter.next();
						if (!current.maps.containsKey(l.mapId) || l.timestamp.before(cutOff)){
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Discards its message; the formatted overload still builds its string before passing it here.
	 */
	private static void printMessage(String string) {
	}

	private static void printMessage(String string, Object... args) {
		printMessage(String.format(Locale.getDefault(), string, args));
	}

	/**
	 * Private method that hooks up the location to this LocationService class allowing it to keep
	 * track of it and notify any listeners as necessary.
	 */
	private void lodgeRequest(LocationRequest locRequest) {
		// The request is still lodged; it only gets new fixes once acquire has started the
		// providers.
		if(!isListening){
			Log.w("LocationHelper", "Location requested before location services have been acquired, odds are a location wont be returned.");
		}

		synchronized(requests){
			requests.add(locRequest);
		}
		synchronized(listenLock){
			activeRequests.add(locRequest);
		}
	}

	private void unLodgeRequest(LocationRequest locRequest) {
		unLodgeRequest(locRequest, true);
	}
	
	private void unLodgeRequest(LocationRequest locRequest, boolean doRemove) {
		if(doRemove) {
			synchronized(requests){
				requests.remove(locRequest);
			}
		}
		synchronized(listenLock){
			activeRequests.remove(locRequest);
		}
	}

	/**
	 * Retrieves the cached last known location.
	 *
	 * @return Last known location. May be null.
	 */
	public static MeridianLocation getCurrentLocation(Context ctx) {
		MeridianLocation location = null;
		// Before any helper has created the history this makes it empty and returns the current
		// lastLocation; otherwise a null lastLocation falls back to the head of the history, the
		// fix that sorts first.
		if(pastLocations == null) {
			preLoadFromFile(ctx);
			if (pastLocations == null){
				pastLocations = new ArrayList<MeridianLocation>();
			} else{
				lastLocation = pastLocations.size() > 0 ? pastLocations.get(0) : null;
			}
		}
		else {
			if(lastLocation == null){
				lastLocation = pastLocations.size() > 0 ? pastLocations.get(0) : null;
			}
		}
		location = lastLocation;
		return location;
	}

	public static Location getCurrentLocation2(Context ctx) {
		MeridianLocation loc = getCurrentLocation(ctx);
		if(loc == null) return null;
		else return loc.toLocation();
	}

	/**
	 * Converts in place latitude, longitude pairs to map x, y pairs: each pair becomes the point
	 * (longitude times gpsMultiplier, minus latitude) mapped through gpsTransform. Example: [10,
	 * 20] becomes gpsTransform applied to (20 times gpsMultiplier, -10). A trailing odd value is
	 * left untouched.
	 */
	public static void latLngToMapXY(float[] latLngPairs, MapInfo map) {
		for(int i=0; i < latLngPairs.length / 2; i++){
			float[] ps = {(float) (latLngPairs[2 * i + 1] * map.gpsMultiplier), - latLngPairs[2 * i]};
			map.gpsTransform.mapPoints(ps);
			latLngPairs[2 * i + 1] = ps[1];
			latLngPairs[2 * i] = ps[0];
		}
	}

	/**
	 * Reverses latLngToMapXY: each pair goes through the inverted gpsTransform, then longitude is
	 * x divided by gpsMultiplier and latitude is minus y, written back latitude first. The inverse
	 * is recomputed for every pair.
	 */
	public static void mapXYToLatLng(float[] xYPairs, MapInfo map) {
		for(int i=0; i < xYPairs.length / 2; i++){
			float[] ps = {xYPairs[2 * i], xYPairs[2 * i + 1]};
			Matrix b = new Matrix();
			map.gpsTransform.invert(b);
			b.mapPoints(ps);
			xYPairs[2 * i + 1] = (float) (ps[0] / map.gpsMultiplier);
			xYPairs[2 * i] = - ps[1];
		}
	}

	/**
	 * Single sink for every provider's fixes; a null fix is a release signal, not a position.
	 */
	private class MeridianLocationListener implements MeridianLocationProvider.LocationProviderListener {
		@Override
		public void onLocationChanged(MeridianLocationProvider provider, MeridianLocation location) {
			onLocationChanged(provider, location, true);
		}

		@Override
		public void onLocationChanged(MeridianLocationProvider provider, MeridianLocation location, boolean remember) {
			if (location == null) {
				// A null fix only checks whether any request remains and stops the providers if
				// none does.
				if (activeRequests.size() <= 0) {
					stopListening();
				}
				return;
			}

			synchronized(listenLock){
				if (remember) {
					// Trims from the end of the sorted history, the fixes that sort last, so after
					// the add it holds at most seven entries: with seven stored, one is dropped
					// and the new fix makes seven again.
					while (pastLocations.size() >= NUM_SAVED_LOCATIONS - 1 && pastLocations.size() > 0) {
						pastLocations.remove(pastLocations.size() - 1);
					}
					pastLocations.add(location);		       
					// Sorting by compareTo puts at index 0 the fix setLocationIfBetter would also
					// prefer, since both use the same ordering.
					Collections.sort(pastLocations);
				}
				
				// With no active request the providers stop, though the fix has already been
				// stored.
				if (activeRequests.size() <= 0) {
					stopListening();
					return;
				} else if (lastLocation == pastLocations.get(0)) {
					return;
				} else {
					lastLocation = pastLocations.get(0);
				}
			}

			ArrayList<LocationRequest> renewed = new ArrayList<LocationRequest>();
			synchronized(listenLock){
				// Each request gets the new fix and is dropped once timed out, or once valid
				// unless it is a renewing request, which stays until its delegate says it is no
				// longer needed and hands that delegate each new valid fix.
				Iterator<LocationRequest> i = activeRequests.iterator();
				while(i.hasNext()) {
					LocationRequest lr = i.next();
					MeridianLocation held = lr.getLocation();
					lr.setLocationIfBetter(location);
					if (lr.isTimedOut()) {
						i.remove();
						continue;
					}
					// A one-shot request leaves the list once it holds a valid fix; its delegate
					// is fired by the LocationChecker polling it, not here.
					if (lr.isLocationValid() && !lr.shouldMaintain()) {
						i.remove();
					} else if (lr.isLocationValid() && lr.getLocation() != held) {
						renewed.add(lr);
					}
				}
			}
			// Fired outside the loop, so that a delegate may release its helper.
			for (LocationRequest lr : renewed) {
				lr.fireDelegate();
			}

			// Sent only when the best fix changed, through the current App's context.
			if (App.getCurrent() != null && App.getCurrent().context != null) {
				App.getCurrent().context.sendBroadcast(new Intent().setAction(LOCATION_DID_UPDATE));
			}
		}

		@Override
		public void onLocationError(MeridianLocationProvider provider, String message, boolean isFatal) {

		}
	}

	/**
	 * stillNeeded is polled by isTimedOut, and returning false ends the request at its next check.
	 */
	public interface LocationServiceResponseDelegate {
		public void locationReceived(MeridianLocation location);
		public void errorReceivingLocation(String message);
		public boolean stillNeeded();
	}

	/**
	 * Reports shouldMaintain true, so the listener keeps feeding it after it becomes valid; only a
	 * timeout or its delegate ends it.
	 */
	private class LocationRequestRenewing extends LocationRequest {
		public LocationRequestRenewing(int minAcuracyInMeters, long maxAgeInMilliseconds, long timeoutInMilliseconds) {
			super(minAcuracyInMeters, maxAgeInMilliseconds, timeoutInMilliseconds);
		}

		public LocationRequestRenewing(LocationServiceResponseDelegate delegate, int minAcuracyInMeters, long maxAgeInMilliseconds, long timeoutInMilliseconds) {
			super(delegate, minAcuracyInMeters, maxAgeInMilliseconds, timeoutInMilliseconds);
		}

		@Override
		public boolean shouldMaintain() {
			return true;
		}

	}

	/**
	 * Represents a request for location data . Subclass this to get more persistent or changing
	 * updates to what you need.
	 */
	private class LocationRequest {

		private MeridianLocation location;
		private LocationServiceResponseDelegate delegate;
		private long maxAgeInMilliseconds;
		private int minAccuraceyInMeters;
		/**
		 * Absolute end time in milliseconds since the epoch, or NO_TIMEOUT. Example: a 30000 ms
		 * timeout created at time t ends at t + 30000.
		 */
		private long timesOutAt;
		public String source = "";

		public LocationRequest(LocationServiceResponseDelegate delegate,
				int minAcuracyInMeters,
				long maxAgeInMilliseconds,
				long timeoutInMilliseconds){
			this.delegate = delegate;
			this.minAccuraceyInMeters = minAcuracyInMeters;
			this.maxAgeInMilliseconds = maxAgeInMilliseconds;

			if (timeoutInMilliseconds == NO_TIMEOUT) {
				timesOutAt = NO_TIMEOUT;
			} else {
				this.timesOutAt = System.currentTimeMillis() + timeoutInMilliseconds;
			}
		}

		public LocationRequest(int minAcuracyInMeters, long maxAgeInMilliseconds, long timeoutInMilliseconds) {
			this(null, minAcuracyInMeters, maxAgeInMilliseconds, timeoutInMilliseconds);
		}

		/**
		 * Delegate exceptions are swallowed, so one failing delegate cannot break the listener's
		 * loop over renewed requests; the location passed may be null or invalid.
		 */
		public void fireDelegate() {
			try {
				if (delegate != null) { 
					delegate.locationReceived(location);
				}
			} catch (Exception e) {

			}
		}

		public MeridianLocation getLocation() {
			return location;
		}

		/**
		 * Example with limit 200 and maximum age 60000: accuracy 150 at 20 s old passes; accuracy
		 * 250, or 150 at 90 s old, fails.
		 */
		private boolean isLocationValid(MeridianLocation location) {
			if (location != null && location.getLocationAge() <= maxAgeInMilliseconds) {
				return !(location.getRelativeAccuracy() > minAccuraceyInMeters);
			}
			return false;
		}

		public boolean isLocationValid(){
			if( location == null ) return false;
			else return isLocationValid(location);
		}

		/**
		 * stillNeeded false is checked first, so it ends even a NO_TIMEOUT request; a zero timeout
		 * is already timed out at the first check.
		 */
		public boolean isTimedOut() {
			if (delegate != null && !delegate.stillNeeded()) {
				return true;
			}
			if (timesOutAt == NO_TIMEOUT) {
				return false;
			} else {
				return System.currentTimeMillis() >= timesOutAt;
			}
		}

		public void setLocationIfBetter(MeridianLocation location) {
			if (isLocationBetter(location)) {
				this.location = location;
			}
		}

		public boolean shouldMaintain() {
			return false;
		}

		/**
		 * Is the location passed in "better" then this one. This is determined by
		 * whichever one is closer to being a valid location.
		 */
		private boolean isLocationBetter(MeridianLocation newLocation) {
			// A null held fix is always replaced, even by null; otherwise the new fix wins when it
			// sorts at or before the held one, so a tie also replaces it.
			return (location == null || location.compareTo(newLocation) >= 0);
		}
	}

	/**
	 * Runs a request on an AsyncTask background thread; only the first request passed is used.
	 */
	private class LocationChecker extends AsyncTask<LocationRequest, Void, Void> {

		@Override
		protected Void doInBackground(LocationRequest... requests) {
			LocationRequest lr = null;

			if (requests.length >= 1) lr = requests[0];
			//loop until timeout or locationlistener gives us valid location.
			if (lr != null && lr.shouldMaintain()) {
				// A renewing request stays lodged, and the location listener fires its delegate
				// for each later fix, so only a valid fix that it already holds is handed on here.
				if (lr.isLocationValid()) lr.fireDelegate();
				lodgeRequest(lr);
			} else if (lr != null) {
				lodgeRequest(lr);
				// Passes the cached best fix through the listener with remember false, so it is
				// not added to the history; a null one only checks whether listening should stop.
				locationListener.onLocationChanged(null, lastLocation, false);

				// The listener drops the request from activeRequests once it is valid, but this
				// local reference still sees the fix.
				while( ! lr.isLocationValid()) {
					if (lr.isTimedOut()) break;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
				unLodgeRequest(lr);
				// Fired whether the wait ended with a valid fix or a timeout, so locationReceived
				// may get null or an invalid fix, on the background thread.
				lr.fireDelegate();
			}
			return null;
		}
	}
}
