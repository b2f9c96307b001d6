/*
 * Drives MeridianSDK the way a client app would, against MapServer, which is started once for the
 * whole class. Each test loads an app and waits for the listener's "loaded" event by running the
 * Robolectric main looper, then checks the app's data, intents, fragments, directions or location.
 * The shared listener turns every callback into a string in the events list, and idleUntil scans
 * that list by prefix. Fragments sit in FragmentActivity hosts that are collected in a list and
 * torn down after each test.
 */
package meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import meridian.activity.DirectionsActivity;
import meridian.activity.MapActivity;
import meridian.stub.MapServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The SDK's jobs as another app calls them, against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeridianSDKTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A CopyOnWriteArrayList, because idleUntil iterates this list while a worker thread may add
	 * to it; a plain ArrayList could throw ConcurrentModificationException there.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Each callback becomes one string; a fix at 120,80 on harbor-2 is logged as "location
	 * harbor-2 120.0,80.0", the exact form that simulatedLocationReachesTheListener looks for.
	 */
	private final MeridianSDK.MeridianSDKListener listener = new MeridianSDK.MeridianSDKListener() {
		public void locationUpdated(MeridianSDKLocation l) {
			events.add("location " + l.getMap().getId() + " " + l.getCoordinate().x + "," + l.getCoordinate().y);
		}

		public void loadingFinished() {
			events.add("loaded");
		}

		public void error(String error) {
			events.add("error " + error);
		}
	};

	/**
	 * Static and run once per class, so every test shares one running server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		MapServer.start();
	}

	/** Closed after the test, so that the location providers that their fragments start are let go */
	private final List<ActivityController<FragmentActivity>> hosts = new ArrayList<ActivityController<FragmentActivity>>();

	/**
	 * setup() runs the activity through create, start and resume; the controller is kept so that
	 * closeHosts can take it back down.
	 */
	private FragmentActivity host() {
		hosts.add(Robolectric.buildActivity(FragmentActivity.class).setup());
		return hosts.get(hosts.size() - 1).get();
	}

	@After
	public void closeHosts() {
		// Tears each host down in lifecycle order: pause, stop, destroy.
		for (ActivityController<FragmentActivity> c : hosts)
			c.pause().stop().destroy();
	}

	/**
	 * Fails at once if load does not accept the request, then blocks until loadingFinished has
	 * been logged, so callers get an SDK whose app is ready.
	 */
	private MeridianSDK load(String appId, MeridianSDKDataOptions options) {
		MeridianSDK sdk = new MeridianSDK();
		assertTrue(sdk.load(appId, context, listener, options));
		idleUntil("loaded");
		return sdk;
	}

	/** Runs the main looper, which takes the SDK's network replies, until an event starts with prefix */
	private void idleUntil(String prefix) {
		// At most 1000 rounds of at least 10 ms of sleep each, so a missing event fails after
		// about ten seconds or more, and the message shows every event logged so far.
		for (int i = 0; i < 1000; i++) {
			for (String e : events)
				if (e.startsWith(prefix))
					return;
			// Checks before idling, so an event that is already logged returns without running the
			// looper again.
			idle();
		}
		fail("no " + prefix + " in " + events);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The short sleep lets background threads finish replies that they then post to the
			// main looper.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void loadsAnAppAndReadsItsData() {
		MeridianSDK sdk = load("harbor", MeridianSDKDataOptions.generateDefaultOptions());
		MeridianSDKApp app = sdk.getLoadedApp();

		assertEquals("harbor", app.getIdentifier());
		assertEquals("harbor-1", app.getDefaultMap().getId());
		assertEquals("Level 2", app.getMaps().get("harbor-2").getLevelLabel());
		// parseColor gives the packed ARGB int, so the theme's colour is compared as a number and
		// not as text.
		assertEquals(Color.parseColor("#1F5F8B"), app.getTheme().getPrimaryColor());
		// on the main thread the placemarks that are not loaded yet come later, without blocking
		assertEquals(0, app.getPlacemarks().size());
		// Polls for up to 300 idle rounds until the lazily loaded placemark appears, instead of
		// waiting a fixed time.
		for (int i = 0; i < 300 && !app.getPlacemarks().containsKey("h-cafe"); i++)
			idle();
		assertEquals("Pier Coffee", app.getPlacemarks().get("h-cafe").getName());
	}

	@Test
	public void loadsSynchronouslyOffTheMainThread() throws Exception {
		final MeridianSDK sdk = new MeridianSDK();
		sdk.listenForLocationUpdates(true);
		final boolean[] loaded = new boolean[1];
		Thread worker = new Thread() {
			public void run() {
				loaded[0] = sdk.load("harbor", context, null, MeridianSDKDataOptions.generateLegacyOptions());
				events.add("loaded");
			}
		};
		worker.start();
		idleUntil("loaded");
		worker.join();

		assertTrue(loaded[0]);
		// With the legacy options the synchronous load comes back with all 8 of the app's
		// placemarks already present.
		assertEquals(8, sdk.getLoadedApp().getPlacemarks().size());
		sdk.listenForLocationUpdates(false);
	}

	@Test
	public void legacyAppStaysCurrentWhenUpToDate() {
		// Null options are passed in both loads; the second load must give back the very same app
		// object as the first.
		MeridianSDK first = load("museum", null);
		events.clear();
		MeridianSDK second = load("museum", null);   // sends the hash of the app moved into place

		assertSame(first.getLoadedApp(), second.getLoadedApp());
		assertEquals("City Museum", second.getLoadedApp().getDefaultMap().getMapGroup().getName());
	}

	@Test
	public void preloadsChosenPlacemarks() {
		MeridianSDK sdk = load("harbor", MeridianSDKDataOptions.generateDefaultOptions()
				.addPreloadPlacemarkIds(Arrays.asList("h-cafe", "h-gift")));

		assertEquals(2, sdk.getLoadedApp().getPlacemarks().size());
		assertEquals("harbor-2", sdk.getLoadedApp().getPlacemarks().get("h-gift").getMapId());
	}

	@Test
	public void failedPreloadStillFinishesLoading() {
		MeridianSDK sdk = load("harbor", MeridianSDKDataOptions.generateDefaultOptions()
				.addPreloadPlacemarkIds(Arrays.asList("no-such-place")));

		assertTrue(sdk.isLoaded());
		assertTrue(events.get(0).startsWith("error Preloading Error"));
	}

	@Test
	public void mapIntents() {
		MeridianSDK sdk = load("harbor", null);

		Intent intent = sdk.requestMapIntentById("harbor-2");
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("harbor-2", intent.getStringExtra("meridian.activity.MapFragment.mapkey"));
		// An unknown map id gives null rather than an intent.
		assertNull(sdk.requestMapIntentById("no-such-map"));
	}

	@Test
	public void mapFragmentWithOverlay() {
		MeridianSDK sdk = load("harbor", null);
		FragmentActivity host = host();
		final MeridianSDKMapFragment map = sdk.requestMapFragmentById(host, "harbor-2");
		map.setListener(new MeridianSDKMapFragmentListener() {
			public android.view.View overlayForPlacemark(MeridianSDKPlacemark placemark, android.view.View view, MeridianSDKOverlayLayoutParams params) {
				return view;
			}
			public boolean onPlacemarkTapped(MeridianSDKPlacemark placemark) {
				return false;
			}
			public void onMapTapped(android.graphics.PointF position) {}
			public void onMapChanged(MeridianSDKMap newMap) {
				events.add("map " + newMap.getId());
			}
			public void onMapMatrixChanged(android.graphics.Matrix mapMatrix) {}
		});
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map.getFragment()).commit();
		idleUntil("map");
		assertEquals("harbor-2", map.getCurrentMap().getId());
		TextView label = new TextView(host);
		map.getOverlayManager().addOverlay(label, new MeridianSDKOverlayLayoutParams(200, 150, 40, 20,
				MeridianSDKOverlayLayoutParams.CenterMode.CENTER, false, false));
		// One pass of the main looper, so that the added overlay is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map.getOverlayManager().getCount());
	}

	@Test
	public void directionsFragmentWithItsListener() {
		MeridianSDK sdk = load("harbor", null);
		FragmentActivity host = host();
		// Asks for a route from point 100,150 on harbor-1 to the placemark h-lounge; the first
		// step is expected on harbor-1 and the last on harbor-2.
		final MeridianSDKDirectionsFragment directions = sdk.requestDirectionsFragment(host, "harbor-1", 100, 150, "h-lounge");
		directions.setListener(new MeridianSDKDirectionsFragmentListener() {
			public void onStepChanged(int index) {
				events.add("step " + index + " " + directions.getStep().mapId());
			}
			public void errorFindingDirections() {
				events.add("no route");
			}
			public android.view.View overlayForPlacemark(MeridianSDKPlacemark placemark, android.view.View view, MeridianSDKOverlayLayoutParams params) {
				return view;
			}
			public void onPlacemarkTapped(MeridianSDKPlacemark placemark) {}
			public void onMapTapped(android.graphics.PointF position) {}
			public void onMapChanged(MeridianSDKMap newMap) {}
			public void onMapMatrixChanged(android.graphics.Matrix mapMatrix) {}
			public void onDestinationButtonClick() {}
			public void onAccessiblePathsChanged(boolean newValue) {}
		});
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, directions.getFragment()).commit();
		idleUntil("step 0 harbor-1");

		// No idling follows, so the listener must have logged the last step by the time
		// setCurrentStepIndex returns.
		directions.setCurrentStepIndex(directions.getTotalSteps() - 1);
		assertEquals("step " + (directions.getTotalSteps() - 1) + " harbor-2", events.get(events.size() - 1));
	}

	@Test
	public void directionsIntentReportsAFailedRoute() {
		// An unknown destination makes DirectionsActivity finish on its own, with RESULT_CANCELED
		// and an error extra; the loop polls up to 300 rounds for isFinishing.
		MeridianSDK sdk = load("harbor", null);
		Intent intent = sdk.requestDirectionsIntent("h-news", "no-such-place");
		assertEquals(DirectionsActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<DirectionsActivity> screen = Robolectric.buildActivity(DirectionsActivity.class, intent).setup();
		for (int i = 0; i < 300 && !screen.get().isFinishing(); i++)
			idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
		assertTrue(shadowOf(screen.get()).getResultIntent().hasExtra(MeridianSDK.ACTIVITY_RESULT_ERROR));
		screen.pause().stop().destroy();
	}

	@Test
	public void directionsEngineRoutesOnTheDevice() {
		// Routes from m-shop to the nearest of a one-item list holding m-east; the last step lies
		// on map museum-u.
		MeridianSDK sdk = load("museum", MeridianSDKDataOptions.generateLegacyOptions());
		java.util.Map<String, MeridianSDKPlacemark> places = sdk.getLoadedApp().getPlacemarks();

		List<MeridianSDKStep> steps = sdk.getCurrentDirectionsEngine().directionsToNearest(places.get("m-shop"),
				Arrays.asList(places.get("m-east")), false);
		assertEquals("museum-u", steps.get(steps.size() - 1).mapId());
	}

	@Test
	public void simulatedLocationReachesTheListener() throws Exception {
		// The server is told to report this fix, harbor-2 at 120,80, and forced simulation makes
		// the SDK ask the server for it.
		MapServer.setLocation("harbor", "harbor-2", 120, 80, 2);
		MeridianSDK.forceSimulatedLocation(context, true);
		MeridianSDK sdk = new MeridianSDK();
		sdk.listenForLocationUpdates(true);
		sdk.load("harbor", context, listener, null);
		idleUntil("location");

		assertTrue(events.contains("location harbor-2 120.0,80.0"));
		assertEquals("harbor-2", sdk.getCurrentLocation().getMap().getId());
		// Listening and forced simulation are both switched off again before the test ends.
		sdk.listenForLocationUpdates(false);
		MeridianSDK.forceSimulatedLocation(context, false);
	}

	/** Whether anything listens for the location updates */
	private boolean listening() {
		// True when any registered receiver's filter has the meridian.LocationUpdated action.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction("meridian.LocationUpdated"))
				return true;
		return false;
	}

	/** In a method of its own, so that no local of the test keeps the SDK from being collected */
	private void loadAndListen() {
		load("harbor", null).listenForLocationUpdates(true);
	}

	@Test
	public void anSdkLetGoWhileListeningStopsListeningOnceCollected() throws Exception {
		loadAndListen();
		assertTrue(listening());
		for (int i = 0; i < 100 && listening(); i++) {
			System.gc();
			System.runFinalization();
			idle();
		}
		assertFalse(listening());
	}
}
