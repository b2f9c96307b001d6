/*
 * Opens each content screen of the library through an IntentBuilder intent, for apps that
 * AppDownloaderTest.open takes from MapServer. The screens covered are the list, the tabbed
 * flights list, the template and hosted web pages, the slideshow, search and facilities. Small
 * helpers build and set up activities, search view trees, and wait on the main looper through
 * MainLooper.runUntil until a web view has loaded a URL. Most checks read the next started
 * intent's extras or the URL that a web view loaded, often following a chain: a click starts an
 * intent, and the test opens that intent as the next screen.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import meridian.MainLooper;
import meridian.api.AppDownloaderTest;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.Facility;
import meridian.model.ListItem;
import meridian.model.LocalServer;
import meridian.model.Placemark;
import meridian.model.SearchResults.SearchResult;
import meridian.util.Net;
import meridian.stub.MapServer;
import meridian.view.ListItemView;
import meridian.view.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The content screens, each opened through IntentBuilder in an app of the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		MapServer.start();
	}

	/**
	 * setup() takes the activity through create, start and resume, so the returned activity is
	 * already showing.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Searches the tree depth first in pre-order, the root included, and returns the first view of
	 * the class. It gives null when nothing matches; leaf views end the loop because the
	 * instanceof check fails.
	 */
	private static <T extends View> T find(View view, Class<T> c) {
		if (c.isInstance(view))
			return c.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}

	private static WebView loaded(Activity a) throws Exception {
		final WebView web = find(a.getWindow().getDecorView(), WebView.class);
		// Waits until the web view has been asked to load some URL, which happens after the
		// screen's own background setup.
		MainLooper.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		return web;
	}

	/** A template screen's web view with its page: pushed again (once the standard templates are all unpacked), as onStart
	 * and onResume load their JS calls after it. */
	private static WebView template(TemplateViewActivity a) throws Exception {
		WebView web = loaded(a);
		Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A legacy fragment pushes the intent at once. Otherwise the test first waits until
		// templates_v2 holds as many entries as src/main/templates, read relative to the working
		// directory, so the page to load has been unpacked.
		if (f instanceof TemplateViewFragmentLegacy) {
			((TemplateViewFragmentLegacy) f).pushIntent(a.getIntent());
		} else {
			final File templates = new File(a.getFilesDir(), "templates_v2");
			MainLooper.runUntil(() -> templates.exists() && templates.list().length == new File("src/main/templates").list().length);
			((TemplateViewFragment) f).pushIntent(a.getIntent());
		}
		return web;
	}

	/** The page that a template screen loads for the intent */
	private static String page(Intent intent) throws Exception {
		// Starts a template screen for the intent and returns the URL loaded after the re-push, so
		// page can check the intent a link produced.
		return shadowOf(template(start(TemplateViewActivity.class, intent))).getLastLoadedUrl();
	}

	private static ListItem item(String json) throws Exception {
		// org.json's parser accepts unquoted keys and single-quoted strings, which keeps the JSON
		// literals in these tests short.
		return new ListItem(new JSONObject(json));
	}

	private static Intent next(Activity a) {
		// Robolectric hands out started intents one at a time, so each call returns the next one
		// not yet read.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listPageAndFlightsList() throws Exception {
		AppDownloaderTest.open("harbor");
		ListViewActivity list = start(ListViewActivity.class, IntentBuilder.createIntentForListItem(context,
				item("{id:'stores',kind:'page',type:'list',title:'Shops and food'}")));
		final ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		// Position 0 is the first header, so position 1 is the first placemark, and position 3 is
		// the second section's header.
		MainLooper.runUntil(() -> rows.getCount() == 6); // two sections, each a header and two placemarks
		rows.performItemClick(null, 1, 0);
		Intent opened = next(list);
		assertEquals("placemark.html", opened.getStringExtra("meridian.TemplateName"));
		assertEquals("h-news", opened.getStringExtra("meridian.TemplateKindId"));
		rows.performItemClick(null, 3, 0); // the second section's header
		assertEquals(1, next(list).getIntExtra("meridian.ListSection", -1));

		TabbedListActivity flights = start(TabbedListActivity.class, IntentBuilder.createIntentForListItem(context,
				item("{id:'flights',kind:'page',type:'flightstats',title:'Flights'}")));
		final ListView arrivals = find(flights.getWindow().getDecorView(), ListView.class);
		// The arrivals tab is expected to show 2 flights, the first titled Montreal.
		MainLooper.runUntil(() -> arrivals.getCount() == 2);
		assertEquals("Montreal", ((ListItem) arrivals.getItemAtPosition(0)).getTitle());
		TimeZone zone = TimeZone.getDefault();
		// The flight time is formatted in the default zone, so the zone is set to the data's
		// offset and put back in finally; otherwise 7:05 AM would change with the machine running
		// the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the data's offset, -0500
		try {
			ListItemView row = (ListItemView) arrivals.getAdapter().getView(0, null, arrivals);
			assertEquals("7:05 AM", row.rightLabel);
		} finally {
			TimeZone.setDefault(zone);
		}
		arrivals.performItemClick(null, 0, 0);
		Intent flight = next(flights);
		assertEquals("flight.html", flight.getStringExtra("meridian.TemplateName"));
		// The regex pins the file name, the leading query values and the flight_id, and lets the
		// middle of the query vary.
		assertTrue(page(flight).matches("file://.*/flight\\.html\\?appid=harbor&title=Montreal&.*&flight_id=f-330"));
		assertTrue(new File(context.getFilesDir(), "templates_v2/flight.html").exists());

		// a refresh that the server fails keeps the flights polling
		final ListViewFragment polled = (ListViewFragment) flights.getSupportFragmentManager().findFragmentById(android.R.id.list);
		// The API base now ends in "/gone", so the next poll of the flights list goes to a path
		// the server does not serve.
		System.setProperty("meridian.api", MapServer.start() + "/gone");
		try {
			// Moves the looper 30 s ahead so the periodic refresh fires. The test then waits for
			// its task field to clear, and checks that the refresh runnable is queued on the
			// handler again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			MainLooper.runUntil(() -> ReflectionHelpers.getField(polled, "getListTask") == null);
			Handler refresh = ReflectionHelpers.getField(polled, "refreshHandler");
			assertTrue(refresh.hasCallbacks((Runnable) ReflectionHelpers.getField(polled, "refreshRunnable")));
		} finally {
			MapServer.start();
		}
	}

	@Test
	public void templatePageWithItsQueryBridgeAndLinks() throws Exception {
		App app = AppDownloaderTest.open("harbor");
		TemplateViewActivity page = start(TemplateViewActivity.class,
				IntentBuilder.createIntent(context, Uri.parse("http://fakedomain/placemarks/h-cafe")));
		WebView web = template(page);
		File templates = new File(context.getFilesDir(), "templates_v2");
		// The expected URL fixes the query exactly: appid, title, the URI-encoded app path and API
		// server, each ending in "/", the __localserver__ bridge name, apilevel 5, urlscheme and
		// placemark_id.
		assertEquals("file://" + templates + "/placemark.html?appid=harbor&title=Placemark&apppath="
				+ Uri.encode(app.getAppPath() + "/") + "&apiproxy=__localserver__&appserver="
				+ Uri.encode(System.getProperty("meridian.api") + "/") + "&apilevel=5&urlscheme=findnyp&placemark_id=h-cafe",
				shadowOf(web).getLastLoadedUrl());
		assertTrue(new File(templates, "mr.js").exists());
		// The page's JS bridge is the LocalServer singleton itself, registered under the same name
		// that the query passes as apiproxy.
		assertSame(LocalServer.getInstance(), shadowOf(web).getJavascriptInterface("__localserver__"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A fakedomain link is handled in the app: the method returns true and starts a template
		// screen, with events/e1 mapped to event.html and kind id e1.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://fakedomain/events/e1"));
		Intent event = next(page);
		assertEquals("event.html", event.getStringExtra("meridian.TemplateName"));
		assertEquals("e1", event.getStringExtra("meridian.TemplateKindId"));
		// A page link picks default_page.html and takes its title from the link's own query,
		// giving title=Hours.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://fakedomain/pages/p-hours?title=Hours"));
		Intent other = next(page);
		assertEquals("default_page.html", other.getStringExtra("meridian.TemplateName"));
		assertTrue(page(other).matches("file://.*/default_page\\.html\\?appid=harbor&title=Hours&.*&page_id=p-hours"));
	}

	@Test
	public void legacyPagesAndTemplateIdsLoadTheAppsTemplates() throws Exception {
		App app = AppDownloaderTest.open("museum");
		// The legacy query uses apilevel 4 and adds apphash and appdata, the full path of the
		// app's appdata.json; page_id or placemark_id and title follow, with spaces encoded as
		// %20.
		String query = "?apilevel=4&apiproxy=__localserver__&appid=museum&apphash=" + app.getAppHash() + "&appdata="
				+ app.getResourceFile("appdata.json") + "&appserver=" + System.getProperty("meridian.api") + "/&urlscheme=findnyp&";
		Intent page = IntentBuilder.createIntent(context, Uri.parse("http://fakedomain/pages/p-about"));
		assertEquals("file://" + app.getResourceFile("templates/page.html").getPath() + query + "page_id=p-about&title=About%20the%20museum",
				page(page));

		// an SDK app is standard UI but opens placemarks through their template id
		app.info.isStandardUI = app.info.isSDK = true;
		Intent placemark = IntentBuilder.createIntent(context, Uri.parse("http://fakedomain/placemarks/m-hall"));
		assertEquals("file://" + app.getResourceFile("templates/page.html").getPath() + query + "placemark_id=m-hall&title=Great%20Hall",
				page(placemark));
	}

	@Test
	public void hostedWebPage() throws Exception {
		AppDownloaderTest.open("harbor");
		String url = System.getProperty("meridian.api").replace("/api", "/files/apps/harbor/hours.html");
		// a web page item without its url: the page comes from the server
		HostedBrowserActivity byId = start(HostedBrowserActivity.class, IntentBuilder.createIntentForListItem(context,
				item("{id:'p-hours',kind:'page',type:'webpage',title:'Opening hours'}")));
		assertEquals(url, shadowOf(loaded(byId)).getLastLoadedUrl());
		// a web page item whose url is a path of the app, without a scheme, opens that screen
		assertEquals("p-hours", IntentBuilder.createIntentForListItem(context,
				item("{id:'hours',kind:'page',type:'webpage',title:'Hours',url:'pages/p-hours'}")).getStringExtra("meridian.TemplateKindId"));

		// a hosted page keeps its own query, listens to locations while it is started
		ActivityController<HostedBrowserActivity> hosted = Robolectric.buildActivity(HostedBrowserActivity.class,
				IntentBuilder.createIntentForListItem(context, new ListItem(new JSONObject()
						.put("id", "p-hours").put("kind", "page").put("type", "webpage").put("title", "Hours")
						.put("url", url + "?lang=en").put("mode", "hosted")))).setup();
		WebView web = loaded(hosted.get());
		// The item's own query, lang=en, is kept, and applevel=6 and appid=harbor are appended
		// after it.
		assertEquals(url + "?lang=en&applevel=6&appid=harbor", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"cmd://" + Uri.encode("{\"name\":\"setLocationListener\",\"data\":{\"callback\":\"moved\"}}"));
		assertTrue(listening());
		hosted.pause().stop();
		assertFalse(listening());
	}

	/**
	 * True when any registered receiver's filter has the meridian.LocationUpdated action.
	 */
	private static boolean listening() {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction("meridian.LocationUpdated"))
				return true;
		return false;
	}

	@Test
	public void imageSlideshowFromAPage() throws Exception {
		AppDownloaderTest.open("harbor");
		TemplateViewActivity page = start(TemplateViewActivity.class,
				IntentBuilder.createIntent(context, Uri.parse("http://fakedomain/placemarks/h-cafe")));
		WebView web = template(page);
		// the placemark that placemark.html loads (mr.js show), and the images link of its last image (mr.js render)
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		JSONArray images = Net.getJSON(Uri.parse(url.getQueryParameter("appserver") + "placemarks/"
				+ url.getQueryParameter("placemark_id") + "?id=" + url.getQueryParameter("appid"))).getJSONArray("images");
		// Opens the slideshow at the last image, index images.length() - 1, so no right button
		// shows and left leads to the image before it.
		JSONObject show = new JSONObject().put("name", "showImages")
				.put("data", new JSONObject().put("images", images).put("index", images.length() - 1));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cmd://" + Uri.encode(show.toString()));

		SlideshowActivity slides = start(SlideshowActivity.class, next(page));
		final MapView map = (MapView) slides.findViewById(R.id.mr_mapView);
		TextView caption = (TextView) slides.findViewById(R.id.mr_caption);
		assertEquals("The terrace on the pier", caption.getText().toString());
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(View.GONE, slides.findViewById(R.id.mr_rightButton).getVisibility());
		MainLooper.runUntil(() -> map.getMapImageView().getMap().imageBitmap != null);
		// Going back one image reaches a picture without a caption, so the caption view is hidden,
		// and the map view loads that image's bitmap in turn.
		slides.leftClick(null);
		assertEquals(View.GONE, caption.getVisibility()); // the cup has no caption
		MainLooper.runUntil(() -> map.getMapImageView().getMap().imageBitmap != null);
	}

	@Test
	public void searchInsideAnApp() throws Exception {
		AppDownloaderTest.open("museum");
		SearchActivity search = start(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hall"));
		final ListView rows = search.getListView();
		// Two rows are expected: the app's own match, with its "Gallery › Great Hall" path, then
		// the match from its search_url; picking the second opens template id gallery.
		MainLooper.runUntil(() -> rows.getCount() == 2); // the app's own match, then the one of its search_url
		assertEquals("Gallery \u203A Great Hall", ((SearchResult) rows.getItemAtPosition(0)).getTitle());
		assertEquals("Great Hall", ((SearchResult) rows.getItemAtPosition(1)).getTitle());
		rows.performItemClick(null, 1, 0);
		assertEquals("gallery", next(search).getStringExtra("meridian.TemplateId"));

		// a picked suggestion comes back as ACTION_VIEW with its link
		Cursor suggestions = context.getContentResolver().query(
				Uri.parse("content://org.gallelix.findnyp.SearchSuggestionProvider/search_suggest_query"), null, " ?",
				new String[] { "great" }, null);
		assertTrue(suggestions.moveToFirst());
		String link = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals("placemarks/m-hall", link);
		SearchActivity picked = start(SearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// A picked suggestion needs no screen of its own: the activity finishes at once and
		// forwards the link as a template query.
		assertTrue(picked.isFinishing());
		assertEquals("placemark_id=m-hall&title=Great%20Hall", next(picked).getStringExtra("meridian.TemplateQuery"));

		// the start point of directions: placemark names only, handed on with the search's app data
		Cursor starts = context.getContentResolver().query(
				Uri.parse("content://org.gallelix.findnyp.SearchSuggestionProvider/placemarks/search_suggest_query"), null,
				" ?", new String[] { "gallery" }, null);
		// The placemarks-only suggestions match names, so for "gallery" there is 1 row, whose link
		// asks for directions to m-east.
		assertEquals(1, starts.getCount()); // not the Great Hall, a gallery by its type only
		starts.moveToFirst();
		String start = starts.getString(starts.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals("placemarks/directions?to=m-east", start);
		Bundle appData = new Bundle();
		// The destination set goes in as search app data, and SearchActivityPlacemarkOnly hands it
		// on as the "app_data" extra of the directions intent.
		appData.putSerializable("destinationSet", new ArrayList<Placemark>(Arrays.asList(App.getCurrent().placemarks.get("m-hall"))));
		Intent directions = next(start(SearchActivityPlacemarkOnly.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(start)).putExtra(SearchManager.APP_DATA, appData)));
		assertEquals(DirectionsActivity.class.getName(), directions.getComponent().getClassName());
		assertEquals("m-east", directions.getData().getQueryParameter("to"));
		assertEquals(1, ((List<?>) directions.getBundleExtra("app_data").getSerializable("destinationSet")).size());
	}

	@Test
	public void facilitiesThenThePlacemarksOfOne() throws Exception {
		AppDownloaderTest.open("harbor");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FacilitiesFragment facilities = new FacilitiesFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, facilities).commit();
		// Runs the commit now so that the fragment's list exists before it is counted.
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals(3, facilities.getListView().getCount());
		// the app reloads with fewer facilities
		App.getCurrent().facilities = new ArrayList<Facility>(App.getCurrent().facilities.subList(0, 2));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("meridian.AppLoaded"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, facilities.getListView().getCount());
		facilities.getListView().performItemClick(null, 1, 0);

		final FacilitiesFragment.FacilityActivity restrooms = start(FacilitiesFragment.FacilityActivity.class, next(host));
		// Row 0 is "Nearest Restroom" and rows 1 and 2 are restrooms; clicking row 2 starts
		// directions to a placemark list whose first entry is named Restroom.
		MainLooper.runUntil(() -> restrooms.getListView().getCount() == 3); // "Nearest Restroom", then the two restrooms
		restrooms.getListView().performItemClick(null, 2, 0);
		Intent directions = next(restrooms);
		assertEquals("Restroom", ((List<Placemark>) directions.getSerializableExtra("meridian.ToNearestPlacemark")).get(0).name);
	}
}
