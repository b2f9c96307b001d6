package meridian.example;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import meridian.MeridianSDK;
import meridian.MeridianSDKDataOptions;
import meridian.MeridianSDKDirectionsFragment;
import meridian.MeridianSDKDirectionsFragmentListener;
import meridian.MeridianSDKLocation;
import meridian.MeridianSDKMap;
import meridian.MeridianSDKMapFragment;
import meridian.MeridianSDKMapFragmentListener;
import meridian.MeridianSDKOverlayLayoutParams;
import meridian.MeridianSDKPlacemark;

/**
 * SDK example (not part of the app): the host activity of another app. It loads a Meridian app with
 * MeridianSDK, shows the app's map in a fragment with an overlay at the map's centre, asks for
 * directions as a fragment and as an activity, and listens for device locations. Every callback is
 * written to {@link #events}. {@code SdkExample} runs it under Robolectric (README, "SDK example").
 */
public class SdkExampleActivity extends FragmentActivity implements MeridianSDK.MeridianSDKListener, MeridianSDKMapFragmentListener {
	public static final String EXTRA_APP_ID = "app_id";
	/**
	 * The container's id, used to add and replace fragments, so it must not clash with another
	 * view id in this activity.
	 */
	static final int CONTAINER = 0x00ee0001;
	static final int DIRECTIONS_REQUEST = 1;

	/**
	 * A copy-on-write list, so SdkExample can iterate it while SDK callbacks append to it.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public MeridianSDK sdk;
	public MeridianSDKMapFragment map;
	public MeridianSDKDirectionsFragment directions;
	public TextView overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER);
		setContentView(container);

		sdk = new MeridianSDK();                 // on the UI thread: callbacks come back on it
		sdk.listenForLocationUpdates(true);      // starts once the app is loaded
		sdk.load(getIntent().getStringExtra(EXTRA_APP_ID), this, this,
				MeridianSDKDataOptions.generateDefaultOptions().preloadMaps(true).preloadPlacemarks(true));
	}

	// MeridianSDKListener
	public void loadingFinished() {
		// The map fragment is asked for only here, once the app has loaded. Until then map is null
		// and showDirections cannot run.
		log("loaded " + sdk.getLoadedApp().getIdentifier() + ": " + sdk.getLoadedApp().getMaps().size() + " maps, "
				+ sdk.getLoadedApp().getPlacemarks().size() + " placemarks");
		map = sdk.requestMapFragment(this);
		map.setListener(this);
		getSupportFragmentManager().beginTransaction().add(CONTAINER, map.getFragment()).commit();
	}

	public void locationUpdated(MeridianSDKLocation location) {
		log("location " + location.getMap().getId() + " " + location.getCoordinate());
	}

	public void error(String error) {
		log("error " + error);
	}

	// MeridianSDKMapFragmentListener
	public void onMapChanged(final MeridianSDKMap newMap) {
		log("map " + newMap.getId() + " (" + newMap.getName() + ")");
		// The overlay sits at the centre of the map's rectangle, in map units. A 600 x 400 map
		// puts it at 300,200. Each map change adds a new overlay.
		runOnUiThread(new Runnable() {
			public void run() {
				overlay = new TextView(SdkExampleActivity.this);
				overlay.setText("Meet here");
				overlay.setBackgroundColor(Color.YELLOW);
				RectF r = newMap.rect();
				map.getOverlayManager().addOverlay(overlay, new MeridianSDKOverlayLayoutParams((int) r.centerX(), (int) r.centerY(),
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						MeridianSDKOverlayLayoutParams.CenterMode.CENTER, false, false));
				log("overlay at " + r.centerX() + "," + r.centerY() + ": " + map.getOverlayManager().getCount() + " custom overlay");
			}
		});
	}

	public View overlayForPlacemark(MeridianSDKPlacemark placemark, View view, MeridianSDKOverlayLayoutParams params) {
		return view;
	}

	public boolean onPlacemarkTapped(MeridianSDKPlacemark placemark) {
		log("tapped " + placemark.getName());
		return false;
	}

	public void onMapTapped(PointF position) {
		log("map tapped at " + position);
	}

	public void onMapMatrixChanged(Matrix mapMatrix) {}

	/** Directions from a point of the map shown to the given placemarks, in place of the map. */
	public void showDirections(float x, float y, final String destinationIds) {
		// Needs the map fragment from loadingFinished. x and y are taken on the map it shows now.
		directions = sdk.requestDirectionsFragment(this, map.getCurrentMap().getId(), x, y, destinationIds);
		directions.setListener(new MeridianSDKDirectionsFragmentListener() {
			public void onStepChanged(int index) {
				// The index counts from 0 and is logged from 1: index 0 of 5 logs "step 1 of 5".
				log("step " + (index + 1) + " of " + directions.getTotalSteps() + " on " + directions.getStep().mapId());
			}

			public void errorFindingDirections() {
				log("no route to " + destinationIds);
			}

			public void onMapChanged(MeridianSDKMap newMap) {}
			public void onMapTapped(PointF position) {}
			public void onMapMatrixChanged(Matrix mapMatrix) {}
			public void onPlacemarkTapped(MeridianSDKPlacemark placemark) {}
			public void onDestinationButtonClick() {}
			public void onAccessiblePathsChanged(boolean accessibleOnly) {}

			public View overlayForPlacemark(MeridianSDKPlacemark placemark, View view, MeridianSDKOverlayLayoutParams params) {
				return view;
			}
		});
		// Replaces the map fragment in the container. SdkExample waits for the first "step" entry.
		getSupportFragmentManager().beginTransaction().replace(CONTAINER, directions.getFragment()).commit();
		log("directions fragment to " + destinationIds);
	}

	/** The same as an activity of its own, from a placemark, or from the device location when null. */
	public void startDirections(String fromId, String destinationIds) {
		// A null fromId starts from the device location.
		startActivityForResult(sdk.requestDirectionsIntent(fromId, destinationIds), DIRECTIONS_REQUEST);
		log("directions activity to " + destinationIds);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is logged as a directions result, whatever its request code. Anything but
		// RESULT_OK counts as cancelled, and the SDK's error text is appended when present.
		log("directions result " + (resultCode == RESULT_OK ? "ok" : "cancelled")
				+ (data != null && data.hasExtra(MeridianSDK.ACTIVITY_RESULT_ERROR) ? ": " + data.getStringExtra(MeridianSDK.ACTIVITY_RESULT_ERROR) : ""));
	}

	@Override
	protected void onDestroy() {
		// Stops the location updates started in onCreate before the activity goes.
		sdk.listenForLocationUpdates(false);
		super.onDestroy();
	}

	private void log(String event) {
		events.add(event);
		System.out.println("SDK example: " + event);
	}
}
