/*
 * Polls a server endpoint for a simulated map position for the given app and reports it as a
 * location. Each poll runs as a background task. When it finishes, the result is signalled and the
 * next poll is posted five seconds later, so the cycle repeats until shutdown breaks it.
 */
package meridian.location;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.Date;

import meridian.server.MeridianUri;
import meridian.util.Net;

import org.json.JSONException;
import org.json.JSONObject;

public class SimulatedLocationProvider extends MeridianLocationProvider {

	private static final long LOCATION_DELAY = 5000;
	
	private Runnable updateRunnable;
	private Handler updateHandler;
	private LocationTask locationTask;
	private String appId;
	
	public SimulatedLocationProvider(Context context, String appId) {
		this.appId = appId;
		// Polling starts here rather than in setup, which does nothing.
		updateLocation();
		
		this.updateRunnable = new Runnable() {
			public void run() {
				updateLocation();
			}
		};
		this.updateHandler = new Handler();
	}

	@Override
	public String getProviderType() {
		return "SimulatedProvider";
	}

	@Override
	public void shutdown() {
		// Removing the pending runnable and cancelling the running task together stop the cycle,
		// since a cancelled AsyncTask does not reach onPostExecute.
		updateHandler.removeCallbacks(updateRunnable);
		if (locationTask != null) {
			locationTask.cancel(true);
		}
	}

	@Override
	public void setup() {}

	private void updateLocation() {
		locationTask = new LocationTask();
		locationTask.execute();
	}

	private void updateLocationComplete(MeridianLocation location) {
		if (location != null) {
			location.source = "SIM";
			signalLocation(location);
		}
		// The next poll is scheduled even when the fetch failed or the JSON lacked a key, so
		// polling carries on after errors.
		updateLocationLater();
	}
	
	private void updateLocationLater() {
		updateHandler.postDelayed(updateRunnable, LOCATION_DELAY);
	}
	
	private class LocationTask extends AsyncTask<Void, Void, MeridianLocation> {

		@Override
		protected MeridianLocation doInBackground(Void... params) {
			MeridianLocation location = null;
			JSONObject json = Net.getJSON(MeridianUri.create("devices/simulated_location?id=" + appId), false);
			if (json != null) {
				try {
					String mapId = json.getString("map_id");
					float x = (float) json.getDouble("x");
					float y = (float) json.getDouble("y");
					// The bounds are a fixed 100-unit square around the point; x=200, y=300 gives
					// (150,250) to (250,350).
					RectF bounds = new RectF(x - 50, y - 50, x + 50, y + 50);
					location = new MeridianLocation(mapId, bounds, new Date());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return location;
		}
		
		protected void onPostExecute(MeridianLocation location) {
			updateLocationComplete(location);
		};
	}

}
