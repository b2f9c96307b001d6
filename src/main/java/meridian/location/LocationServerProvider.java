/*
 * Fetches fixes from a location server on a repeating cycle and reports each one to the provider's
 * listener; LocationHelper builds it when an app has a location server configured. setup starts
 * the first request, and each finished request signals its fix, if any, then schedules the next
 * one 5 s later through a Handler. The cycle continues until shutdown removes the pending run and
 * cancels the request in flight.
 */
package meridian.location;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import meridian.util.Net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This provider polls a location server for location information.
 * The info will be in the form of an (x,y) map position and an uncertainty
 * radius.
 *
 */
public class LocationServerProvider extends MeridianLocationProvider {
    /**
     * Delay between one poll finishing and the next starting, not a fixed rate.
     */
    private static final long LOCATION_DELAY = 5000; // 5 seconds
    private Context context;
    private String locationServer;
    private String wifiMacAddress;

    private String appId;

    private Handler updateHandler;
    private Runnable updateRunnable;

    private LocationTask locationTask;

    public LocationServerProvider(Context context, String locationServer, String appId) {

        wifiMacAddress = Net.getMACAddress(context);
        // Locale.US keeps the lowercasing independent of the device language.
        if (wifiMacAddress != null) wifiMacAddress = wifiMacAddress.toLowerCase(Locale.US);

        this.context = context;
        this.locationServer = locationServer;
        this.appId = appId;

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateLocation();
            }
        };

        // new Handler() binds to the constructing thread's Looper, so the provider must be built
        // on a thread that has one; delayed polls run there.
        updateHandler = new Handler();
    }

    @Override
    public String getProviderType() {
        return "MeridianLocationServer";
    }

    @Override
    public void setup() {
        updateLocation();
    }

    @Override
    public void shutdown() {
        updateHandler.removeCallbacks(updateRunnable);

        // A cancelled AsyncTask does not call onPostExecute, so a poll in flight cannot schedule
        // another after shutdown.
        if (locationTask != null) locationTask.cancel(true);
    }

    private void updateLocation() {
        locationTask = new LocationTask();
        locationTask.execute(this);
    }

    private void updateLocationComplete(MeridianLocation location) {
        if (location != null) {
            signalLocation(location);
        }

        updateLocationLater();
    }

    private void updateLocationLater() {
        updateHandler.postDelayed(updateRunnable, LOCATION_DELAY);
    }

    private class LocationTask extends AsyncTask<LocationServerProvider, Void, MeridianLocation> {


        @Override
        protected MeridianLocation doInBackground(LocationServerProvider... params) {
            MeridianLocation resultLocation = null;
            // The device's last known GPS fix, or failing that the network fix, is only a hint
            // sent to the server; no fresh fix is requested.
            LocationServerProvider provider = params[0];
            LocationManager m = (LocationManager)provider.context.getSystemService( Context.LOCATION_SERVICE );
            Location l = m.getLastKnownLocation( LocationManager.GPS_PROVIDER );
            if (l == null) {
                l = m.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
            }

            String url = provider.locationServer + "?app_id=" + provider.appId +  "&mac=" + provider.wifiMacAddress
                         + "&app_level=6";
            // Add Latitude, longitude, altitude, and accuracy to the URL if possible

            if(l != null) {
                url += "&lll=" + l.getLatitude() + "," + l.getLongitude() + "&lalt=" + l.getAltitude() + "&lacc="
                        + l.getAccuracy() + "," + l.getAccuracy();
            }
            // A null response yields no fix, and the cycle still continues.
            JSONObject json = Net.getJSON(Uri.parse(url), false);

            if ( json == null ) {
                resultLocation = null;
            } else {
                try {
                    String mapId = json.getString("map_id");
                    float x = (float) json.getDouble("x");
                    float y = (float) json.getDouble("y");
                    float accuracy = (float) json.getDouble("acc");
                    // The fix is a square of half-width acc around (x, y). Example: x 100, y 50,
                    // acc 10 give bounds 90, 40 to 110, 60, stamped with the device's current
                    // time.
                    RectF bounds = new RectF(x - accuracy, y - accuracy, x + accuracy, y + accuracy);
                    resultLocation = new MeridianLocation(mapId, bounds, new Date());
                    Log.d("LOCATION", resultLocation.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultLocation = null;
                }
            }
            return resultLocation;
        }

        @Override
        protected void onPostExecute(MeridianLocation location) {
            updateLocationComplete(location);
        }
    }
}
