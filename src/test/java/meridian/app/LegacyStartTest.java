/*
 * Covers the legacy start path. AutoLaunchActivityLegacy either sends the default nearby place to
 * AppActivity or, without a location, opens PlacesActivity after a timeout. The tests also cover
 * the tabs of PlacesActivity, the featured map's pins and the whitelist code prompt. When
 * Dev.DEBUG is on, ViewServer lists the screens' windows on a local socket. loaded waits for the
 * intent that starts AppActivity and returns its AppInfo. tab builds a tab's activity by hand.
 * After each test, DEBUG is turned off and an empty App is made current.
 */
package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.time.Duration;

import meridian.MainLooper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.stub.MapServer;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.ViewServer;
import meridian.view.HeaderView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The legacy start (location, default place, places tabs, featured map, switch location, whitelist code); the view server on its screens. */
@RunWith(RobolectricTestRunner.class)
public class LegacyStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		MapServer.start();
	}

	@After
	public void reset() {
		Dev.DEBUG = false;
		App.setCurrent(new App());
	}

	private AppInfo loaded() throws Exception {
		// peekNextStartedActivity leaves the intent in place until it is there;
		// getNextStartedActivity then takes it.
		MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent load = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), load.getComponent().getClassName());
		return (AppInfo) load.getSerializableExtra(AppActivity.APP_INFO);
	}

	/** Robolectric's TabHost doesn't start a tab's activity: it is built here with the tab host as its parent. */
	private static <T extends Activity> ActivityController<T> tab(PlacesActivity places, String tag, Class<T> type) {
		// The tab's content intent is read from the shadow of its TabSpec.
		Intent content = shadowOf(shadowOf(places.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(type, content).setup();
		// Makes the places activity the parent the child sees.
		shadowOf(child.get()).setParent(places);
		return child;
	}

	@Test
	public void startOpensTheDefaultPlaceNearbyWhoseMenuSwitchesPlaceOrTakesACode() throws Exception {
		// Sets the tracker's field "parent" to null through reflection before the launcher starts
		// its session.
		ReflectionHelpers.setField(GoogleAnalyticsTracker.getInstance(), "parent", null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7015);
		here.setLongitude(-74.0130);
		here.setAccuracy(30);
		here.setTime(System.currentTimeMillis());
		// Given as the last known GPS location, with 30 m accuracy, so the launcher finds it at
		// once.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Robolectric.buildActivity(AutoLaunchActivityLegacy.class).setup();
		assertTrue(AnalyticsHelper.isSessionStarted(GoogleAnalyticsTracker.getInstance()));
		// Harbor Terminal is the place nearest the fix.
		AppInfo harbor = loaded();
		assertEquals("harbor", harbor.id);

		ActivityController<AppActivity> open = Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(app, harbor, null)).setup();
		// Waits until the header exists and its menu button is visible.
		MainLooper.runUntil(() -> open.get().findViewById(R.id.header) != null
				&& ((HeaderView) open.get().findViewById(R.id.header)).getMenuButton().getVisibility() == View.VISIBLE);
		((HeaderView) open.get().findViewById(R.id.header)).getMenuButton().performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MeridianActivity.class.getName(), next.getComponent().getClassName());
		MeridianActivity meridian = Robolectric.buildActivity(MeridianActivity.class, next).setup().get();
		// The MeridianLayout is the first child of the content view.
		Button select = ((MeridianLayout) ((ViewGroup) meridian.findViewById(android.R.id.content)).getChildAt(0)).getSelectLocationButton();
		long now = SystemClock.uptimeMillis();
		// A press with no ACTION_UP, held for three seconds of looper time, brings up the code
		// prompt.
		select.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.app_id)).setText("2468");
		// Entering the code and pressing OK posts it; the toast names the place that the code
		// unlocks.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainLooper.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("This device may now open Bayside Depot before it is published.", ShadowToast.getTextOfLatestToast());

		// A plain click on the same button opens the places screen instead.
		select.performClick();
		assertEquals(PlacesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		open.pause().stop().destroy();  // the app's location providers stop
	}

	@Test
	public void withoutALocationThePlacesOpenAfterTheTimeout() {
		Robolectric.buildActivity(AutoLaunchActivityLegacy.class).setup();
		// With no location given, ten seconds of looper time pass the timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(PlacesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allPlacesTabListsThePlacesAndATapLoadsOne() throws Exception {
		// The view server runs only while DEBUG is on.
		Dev.DEBUG = true;
		ActivityController<PlacesActivity> places = Robolectric.buildActivity(PlacesActivity.class).setup();
		// Windows are named by the hex identity hash of their decor view, as the view server's
		// lines start.
		String window = Integer.toHexString(System.identityHashCode(places.get().getWindow().getDecorView()));
		// The new window is listed and has the focus.
		assertTrue(ask("LIST").contains(window + " "));
		assertTrue(ask("GET_FOCUS").startsWith(window + " "));

		ActivityController<AllPlacesActivity> all = tab(places.get(), "all", AllPlacesActivity.class);
		ListView list = all.get().getListView();
		MainLooper.runUntil(() -> list.getCount() == 3);
		int museum = 0;
		while (!((AppInfo) list.getItemAtPosition(museum)).id.equals("museum")) museum++;
		list.performItemClick(null, museum, museum);
		assertEquals("City Museum", loaded().name);

		all.destroy();
		places.destroy();
		// Once the screens are destroyed, their window is no longer listed.
		assertFalse(ask("LIST").contains(window + " "));
	}

	@Test
	public void featuredMapShowsThePinsOfEachRegionAndAPinsButtonLoadsItsPlace() throws Exception {
		PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
		FeaturedPlacesActivity featured = tab(places, "featured", FeaturedPlacesActivity.class).get();
		// The MapView is the first child of the content view.
		MapView map = (MapView) ((ViewGroup) featured.findViewById(android.R.id.content)).getChildAt(0);
		// GeoPoint takes microdegrees, so 40701300 and -74013200 are 40.7013 and -74.0132, beside
		// the start fix.
		assertEquals("Harbor Terminal", pinAtCentre(map, 40701300, -74013200).getText().toString());
		// Far enough from the first centre to be searched anew.
		Button pin = pinAtCentre(map, 40779400, -73963200);  // a region of its own, searched anew
		assertEquals("City Museum", pin.getText().toString());
		pin.performClick();
		assertEquals("museum", loaded().id);
	}

	/** Shows a street-level region, waits for its search, and taps the marker at its centre: the popup button. */
	private static Button pinAtCentre(MapView map, int latE6, int lonE6) throws Exception {
		map.getController().setCenter(new GeoPoint(latE6, lonE6));
		map.getController().setZoom(15);
		// Draws the map onto a bitmap of its own size, so its overlays are laid out.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // the search waits for the map to rest
		// The taps repeat until the region's search has placed a marker and a visible popup button
		// answers.
		MainLooper.runUntil(() -> {
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })  // on the marker, above its point
				map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, map.getWidth() / 2, map.getHeight() / 2 - 10, 0));
			// The popup is the map's last child.
			View popup = map.getChildAt(map.getChildCount() - 1);
			return popup instanceof Button && popup.getVisibility() == View.VISIBLE;
		});
		return (Button) map.getChildAt(map.getChildCount() - 1);
	}

	/** The view server answers with the windows that the screens added ("hash title" a line). */
	private static String ask(String command) throws Exception {
		// Connects to the view server on this machine; try-with-resources closes the socket.
		try (Socket s = new Socket("127.0.0.1", ViewServer.PORT)) {
			// The writer flushes on println, so the command is sent before the answer is read.
			new PrintWriter(s.getOutputStream(), true).println(command);
			StringBuilder answer = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Reads until the "DONE." line or the end of the stream; "DONE." itself is not kept.
			for (String line = in.readLine(); line != null && !line.equals("DONE."); line = in.readLine())
				answer.append(line).append('\n');
			return answer.toString();
		}
	}
}
