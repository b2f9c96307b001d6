/*
 * Turns the platform's GPS and network location updates into Meridian locations and signals them.
 * setup registers for each of the two providers the device has, then seeds the state with the
 * better of their last known fixes; shutdown unregisters. The updating flag keeps repeated setup
 * calls from registering twice. The latest raw platform fix is cached separately, so
 * getCurrentRawLocation can return it even when conversion yields nothing.
 */
package meridian.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class SystemLocationProvider extends MeridianLocationProvider implements LocationListener {

    private LocationManager locationManager;
    private boolean updating = false;
    private Location currentRawLocation = null;

    public SystemLocationProvider(Context context) {
        locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public String getProviderType() {
        return "SystemProvider";
    }

    @Override
    public void shutdown() {
    	// The updating flag is cleared, so after shutdown a later setup will register
    	// again.
    	if (updating) {
    		locationManager.removeUpdates(this);
    		updating = false;
    	}
    }

    @Override
    public void setup() {
        if (!updating) {
            updating = true;

            // A provider is registered only if the device reports it, with zero minimum time and
            // distance so that every fix is delivered.
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        	if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	}

        	Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	// The GPS fix is passed as the old fix, so it is kept unless the network fix beats it.
        	if (!isLocationBetter(gpsLocation, netLocation)) {
        		netLocation = gpsLocation;
        	}

        	currentRawLocation = netLocation;
        	signalLocation(MeridianLocation.fromLocation(currentRawLocation));
        }
    }

    public void onLocationChanged(Location location)
    {
    	// Make sure we have a valid location. Even if we shouldn't use it, it is still good to cache it
    	if (location != null) 
        {
        	currentRawLocation = location;
        }
    	MeridianLocation newLoc = MeridianLocation.fromLocation(location);
    	// make sure we got a good location
    	if (newLoc != null)
        {
            newLoc.source = "SYS";
        	signalLocation(newLoc);
        }
    }

    public void onProviderDisabled(String provider) {}

    public void onProviderEnabled(String provider) {}

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public Location getCurrentRawLocation() {
    	return currentRawLocation;
    }

    //////////////////// Helpers

    private static boolean isLocationBetter(Location oldLocation, Location newLocation) {
    	// Decides whether newLocation should replace oldLocation. A missing old fix always loses
    	// and a missing new one never wins. A fix more than two minutes newer wins and one more
    	// than two minutes older loses. Within that window, accuracy decides, where a smaller
    	// value is better.
    	boolean isBetter = false;

    	if (oldLocation == null) {
    		isBetter = true;
    	} else if (newLocation == null) {
    		isBetter = false;
    	} else {
    		long timeDelta = newLocation.getTime() - oldLocation.getTime();
    		boolean isSignificantlyNewer = timeDelta > (2L * 60 * 1000);
    		boolean isSignificantlyOlder = timeDelta < (-2L * 60 * 1000);
    		boolean isNewer = timeDelta > 0;

    		if (isSignificantlyNewer) {
    			isBetter = true;
    		} else if (isSignificantlyOlder) {
    			isBetter = false;
    		} else {
    			// The difference is truncated to int before it is compared. Example: a fix 90 s
    			// newer from the same provider with accuracy 250 against 20 gives a delta of 230,
    			// which is significantly less accurate, so it is not better. With 120 against 20
    			// the delta is 100, and it wins through the same-provider clause.
    			int accuracyDelta = (int)(newLocation.getAccuracy() - oldLocation.getAccuracy());
    			boolean isLessAccurate = accuracyDelta > 0;
    			boolean isMoreAccurate = accuracyDelta < 0;
    			boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    			boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), oldLocation.getProvider());
    			isBetter = isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    		}
    	}

    	return isBetter;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
      	// Two null provider names count as the same provider.
      	if (provider1 == null) { return provider2 == null; }
    	return provider1.equals(provider2);
    }

}
