/*
 * Downloads apps from MapServer with the query that AppDownloader builds, and turns each reply
 * into an App. fetch makes one synchronous APIHelper call and returns the raw response. open then
 * fills the AppInfo from the reply's headers and branches on the body. A JSON body becomes a
 * standard-UI App directly. Any other body goes through proccessLegacyApp and moveIntoPlace. open
 * is public and static and makes the app current, so other tests can load an app through it.
 */
package meridian.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import meridian.model.App;
import meridian.model.AppInfo;
import meridian.stub.MapServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Apps load from the map server stand-in through APIHelper and AppDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		MapServer.start();
	}

	/** The app's download reply, as AppDownloader asks for it. */
	public static APIHelper.APIResponse fetch(Context context, AppInfo info) throws Exception {
		// A new helper for each fetch, released in finally even when the call throws.
		APIHelper api = new APIHelper(context);
		try {
			// The listener hands the response back unchanged and answers false to useCacheResponse
			// for every pair.
			return api.synchronusCall(AppDownloader.getQuery(context, info), new APIHelper.APISyncResponseListener<APIHelper.APIResponse>() {
				@Override
				public APIHelper.APIResponse processAPIResponse(APIHelper.APIResponse response) {
					return response;
				}

				@Override
				public boolean useCacheResponse(APIHelper.APIResponse cached, APIHelper.APIResponse processed) {
					return false;
				}
			});
		} finally {
			api.release();
		}
	}

	/** Opens an app as the app shell does and makes it current: its JSON stub, or its legacy ZIP unpacked and moved into place. */
	public static App open(String id) throws Exception {
		// Starts the server itself, so a caller from another test class does not have to.
		MapServer.start();
		Context context = RuntimeEnvironment.getApplication();
		AppInfo info = new AppInfo(id, "");
		APIHelper.APIResponse response = fetch(context, info);
		// The headers fill in the AppInfo before either branch reads it.
		AppDownloader.populateAppInfoFromHeaders(info, response.getHeaders());
		App app;
		// A body that parses as JSON marks the app as standard UI; any other body is treated as a
		// legacy ZIP.
		if (response.toJSONObject() != null) {
			info.isStandardUI = true;
			app = new App(info, response.toJSONObject(), context);
		} else {
			app = AppDownloader.proccessLegacyApp(context, info, "", response);
			// The unpacked legacy app is moved into place before it becomes current.
			AppDownloader.moveIntoPlace(app);
		}
		App.setCurrent(app);
		return app;
	}

	@Test
	public void standardUIAppLoadsFromItsStub() throws Exception {
		// Only the id is given; the name asserted below comes from the download.
		AppInfo info = new AppInfo("harbor", "");
		APIHelper.APIResponse response = fetch(context, info);
		AppDownloader.populateAppInfoFromHeaders(info, response.getHeaders());
		App app = new App(info, response.toJSONObject(), context);

		assertEquals("Harbor Terminal", app.info.name);
		assertEquals("harborterminal", app.info.domain);
		assertEquals(2, app.getMapsWithGroupId("harbor-main").size());
		assertEquals(3, app.facilities.size());
		assertEquals("h-news", app.postAppdataLandmarks.get(0).id);
		// The location server is derived from the meridian.api system property, with "/api"
		// replaced by "/location".
		assertEquals(System.getProperty("meridian.api").replace("/api", "/location"), app.locationServer);
	}

	@Test
	public void legacyAppUnpacksAndIsCurrentWithItsHash() throws Exception {
		// The legacy app is asked for by its domain alone, with an empty id.
		AppInfo info = new AppInfo("", "");
		info.domain = "citymuseum";
		App app = AppDownloader.proccessLegacyApp(context, info, "", fetch(context, info));
		AppDownloader.moveIntoPlace(app);

		// The id and name are filled in from the download.
		assertEquals("museum", app.info.id);
		assertEquals("City Museum", app.info.name);
		assertNotNull(app.templates.get("home"));
		assertTrue(app.maps.get("museum-g").hasSVG());
		assertEquals(2, app.routingData.size());
		assertEquals(3, app.facilities.size());
		// Once the app is moved into place it has a non-empty hash.
		assertTrue(app.getAppHash().length() > 0);

		// Asked again with the info the first download filled in, the server replies with an empty
		// body.
		APIHelper.APIResponse again = fetch(context, app.info);
		assertEquals(0, again.toByteArray().length);
		// With that empty reply and the id "museum", proccessLegacyApp returns null.
		assertNull(AppDownloader.proccessLegacyApp(context, app.info, "museum", again));
	}
}
