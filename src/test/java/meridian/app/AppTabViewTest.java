package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meridian.MainLooper;
import meridian.activity.IntentBuilder;
import meridian.activity.ListViewActivity;
import meridian.activity.TemplateViewActivity;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.stub.MapServer;
import meridian.support.ViewPager;
import meridian.util.Fs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A place opens from the browser, links open their screens, the app's home. */
@RunWith(RobolectricTestRunner.class)
public class AppTabViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The launcher of the running test; each start replaces both fields.
	 */
	private ActivityController<AutoLaunchActivity> controller;
	private AutoLaunchActivity launcher;

	@BeforeClass
	public static void startServer() throws Exception {
		MapServer.start();
	}

	/**
	 * Depth-first search that returns the first shown view of the type, checking a parent before
	 * its children; when text is given the view is cast to TextView and its text must be equal.
	 */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && v.isShown() && (text == null || ((TextView) v).getText().toString().equals(text))) {
			return type.cast(v);
		}
		// For a view that is not a ViewGroup, the loop condition fails at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Starts the launcher with a fix beside Harbor Terminal, the default place */
	private void start(Intent link) {
		// Closes any launcher left from an earlier start in the same test.
		close();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7015);
		fix.setLongitude(-74.0130);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager before the activity is built.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Only created, so that showPlaces can run before start and resume.
		controller = Robolectric.buildActivity(AutoLaunchActivity.class, link).create();
		launcher = controller.get();
		if (link == null) {
			// the browser is left at once, so the default place does not open by itself
			launcher.showPlaces();
		}
		// The rest of the lifecycle, up to a visible window.
		controller.start().postCreate(null).resume().visible();
	}

	@After
	public void close() {
		// Null when the test never started a launcher.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the launcher, taps the nearby place and its Launch button */
	private void openFromBrowser(final String name) throws Exception {
		start(null);
		final ListView[] list = new ListView[1];
		// Waits for a shown list with an adapter holding the three places the server lists.
		MainLooper.runUntil(() -> (list[0] = find(launcher.getWindow().getDecorView(), ListView.class, null)) != null
				&& list[0].getAdapter() != null && list[0].getCount() == 3);
		for (int i = 0; i < 3; i++) {
			// Rows are matched by the AppInfo name; when no row matches, nothing is clicked.
			if (((AppInfo) list[0].getItemAtPosition(i)).name.equals(name)) {
				list[0].performItemClick(list[0], i, i);
			}
		}
		// Runs the click's posted work, so the detail with its Launch button is shown before the
		// search.
		shadowOf(Looper.getMainLooper()).idle();
		find(launcher.getWindow().getDecorView(), TextView.class, "Launch").performClick();
	}

	private Intent nextScreen() throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started screen.
		MainLooper.runUntil(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The hash of each app shown, as it is when shown */
	private List<String> recordAppsLoaded() {
		final List<String> shown = new ArrayList<String>();
		// The receiver is registered on the local broadcast manager, which is where the
		// App.ACTION_APP_LOADED broadcasts are caught.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The hash is read when the broadcast arrives, so an entry keeps that moment's
				// hash even after another app becomes current.
				shown.add(App.getCurrent().getAppHash());
			}
		}, new IntentFilter(App.ACTION_APP_LOADED));
		return shown;
	}

	@Test
	public void legacyPlaceOpensThenLoadsItsCopyFirstAndBackReturnsToTheBrowser() throws Exception {
		final List<String> shown = recordAppsLoaded();
		openFromBrowser("City Museum");
		// The first open loads the app once.
		MainLooper.runUntil(() -> shown.size() == 1);
		File dir = App.getAppPath("museum", context);
		// The hash stored next to the unpacked app, compared with later loads below.
		String hash = Fs.read(new File(dir, "apphash.txt"));
		assertTrue(new File(dir, "appdata.json").exists());
		// No "-UNPACK" directory is left once the app is in place.
		assertFalse(new File(dir.getPath() + "-UNPACK").exists());
		// the legacy home shows the app's template "home"
		HomeFragment home = (HomeFragment) launcher.getSupportFragmentManager().findFragmentByTag("meridian.tab.featured");
		assertEquals(App.getCurrent().templates.get("home").name, ((TextView) home.getView().findViewById(meridian.lib.R.id.mr_title)).getText());

		ViewPager pages = find(launcher.getWindow().getDecorView(), ViewPager.class, null);
		// The place sits on page 1 of the pager, the browser on page 0.
		assertEquals(1, pages.getCurrentItem());
		launcher.onBackPressed();
		assertEquals(0, pages.getCurrentItem());

		// the next start shows the copy in apps/museum first, then the server's newer one
		Fs.write(new File(dir, "apphash.txt"), "older");
		openFromBrowser("City Museum");
		// Two more loads: first the copy on disk with the changed hash, then the server's.
		MainLooper.runUntil(() -> shown.size() == 3);
		assertEquals("older", shown.get(1));
		assertEquals(hash, shown.get(2));
	}

	@Test
	public void aCorruptCopyOfAPlaceIsLoadedFromTheServer() throws Exception {
		File dir = App.getAppPath("harbor", context);
		dir.mkdirs();
		// A truncated app.json, which cannot be parsed as JSON.
		Fs.write(new File(dir, "app.json"), "{\"id\":");
		final List<String> shown = recordAppsLoaded();
		openFromBrowser("Harbor Terminal");
		MainLooper.runUntil(() -> shown.size() == 1);
		// The place still opens, with the id from the server.
		assertEquals("harbor", App.getCurrent().info.id);
	}

	/** Waits for the download error's dialog and taps its OK */
	private void okTheDownloadError() throws Exception {
		// Waits until the latest alert dialog exists and is showing.
		MainLooper.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posts, so the screen is back before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPlaceThatCannotBeDownloadedGivesBackTheScreenThatOpenedIt() throws Exception {
		// the server lists Bayside Depot but has no app for it: after OK its detail shows again
		openFromBrowser("Bayside Depot");
		okTheDownloadError();
		assertEquals(0, find(launcher.getWindow().getDecorView(), ViewPager.class, null).getCurrentItem());

		// Clears the earlier dialog so the next wait does not see it.
		ShadowAlertDialog.reset();
		// A link whose host names no app.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("findnyp://nosuchplace")));
		okTheDownloadError();
		assertEquals(0, find(launcher.getWindow().getDecorView(), ViewPager.class, null).getCurrentItem());
	}

	@Test
	public void linkOpensItsAppThenTheLinkedScreen() throws Exception {
		// The host is the app's domain and the path names the screen.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("findnyp://citymuseum/placemarks/m-hall")));
		Intent placemark = nextScreen();
		assertEquals("museum", App.getCurrent().info.id);
		assertEquals(TemplateViewActivity.class.getName(), placemark.getComponent().getClassName());
		assertEquals("gallery", placemark.getStringExtra("meridian.TemplateId"));
		// Following the link also downloaded the app's data to disk.
		assertTrue(new File(App.getAppPath("museum", context), "appdata.json").exists());

		// a link that a hosted page or a template of the open app broadcasts
		launcher.sendBroadcast(IntentBuilder.createBroadcastIntentForMeridianLink(launcher, "meridian://citymuseum/pages/p-about"));
		assertEquals("exhibit", nextScreen().getStringExtra("meridian.TemplateId"));

		// the launcher started again with a link into the app open before
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("findnyp://citymuseum/placemarks/m-shop")));
		assertEquals("shop", nextScreen().getStringExtra("meridian.TemplateId"));
	}

	@Test
	public void featuredPageLinksAndPromosOpenTheirScreens() throws Exception {
		final List<String> shown = recordAppsLoaded();
		openFromBrowser("Harbor Terminal");
		MainLooper.runUntil(() -> shown.size() == 1);
		// The same tag holds a FeaturedFragment for this app and a HomeFragment for the legacy
		// one.
		FeaturedFragment featured = (FeaturedFragment) launcher.getSupportFragmentManager().findFragmentByTag("meridian.tab.featured");
		FeaturedLayout layout = find(featured.getView(), FeaturedLayout.class, null);
		assertEquals(3, layout.getListView().getCount());
		assertEquals(View.VISIBLE, layout.getPromoRight().getVisibility());

		// Row 0 of the featured list opens a list screen whose URL names the app and the page.
		layout.getListView().performItemClick(null, 0, 0);
		Intent list = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("list?id=harbor&page_id=stores", list.getStringExtra("meridian.ListUrl"));

		// The left promo opens a placemark template for h-cafe.
		layout.getPromoLeft().performClick();
		Intent promo = shadowOf(launcher).getNextStartedActivity();
		assertEquals("placemark.html", promo.getStringExtra("meridian.TemplateName"));
		assertEquals("h-cafe", promo.getStringExtra("meridian.TemplateKindId"));
	}
}
