/*
 * Checks that user settings reach the server as devices/register posts that MapServer records. A
 * post is made in two ways: when the preference screen of UserPreferenceActivity is paused after a
 * change, and when UserSettings.syncSettings is called directly. The sync sends from another
 * thread, so the sent helper keeps running the main looper until a matching body appears among the
 * posts made after a given count. Each test reads that count before acting, so posts from earlier
 * steps or tests are not matched.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import meridian.MainLooper;
import meridian.stub.MapServer;
import meridian.util.UserSettings;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The preference screens, and a change synced to devices/register. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
	/**
	 * The Robolectric application serves as the context for shared preferences and UserSettings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once for the class, before any test posts.
		MapServer.start();
	}

	/** The body posted to devices/register after the given count that has the given value (the sync runs on its own thread). */
	private static JSONObject sent(int after, String key, Object value) throws Exception {
		// A one-element array lets the lambda hand back the body it finds.
		JSONObject[] found = new JSONObject[1];
		MainLooper.runUntil(() -> {
			// Only posts from index after onward are searched, and when several of them match, the
			// last one is kept.
			for (JSONObject r : MapServer.registrations().subList(after, MapServer.registrations().size()))
				if (value.equals(r.opt(key))) found[0] = r;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void aChangeOnThePreferenceScreenIsSyncedWhenLeft() throws Exception {
		ActivityController<UserPreferenceActivity> screen = Robolectric.buildActivity(UserPreferenceActivity.class).setup();
		// The preference fragment is placed in android.R.id.content.
		PreferenceFragment prefs = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
		for (String key : new String[] { "allow_push_location", "allow_wifi_location", "allow_system_location" })
			assertNotNull(key, prefs.findPreference(key));
		CheckBoxPreference push = (CheckBoxPreference) prefs.findPreference("allow_push");
		// The push preference starts checked, so unchecking it is a change.
		assertTrue(push.isChecked());

		// Taken before the change, so sent ignores posts already made.
		int before = MapServer.registrations().size();
		push.setChecked(false);
		// Leaving the screen is what sends the change.
		screen.pause();
		// Unchecking allow_push is posted as enable_notifications false.
		JSONObject sent = sent(before, "enable_notifications", false);
		assertNotNull(sent);
		// Only push changed, so location stays enabled in the same body.
		assertTrue(sent.getBoolean("enable_location"));
	}

	@Test
	public void settingsSentCarryTheIdsAndWifiLocationOnlyWithLocation() throws Exception {
		// commit writes at once, before the sync reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("allow_location", false).putBoolean("allow_wifi_location", true).commit();
		// The user id is what sent matches the post by.
		UserSettings.setUserID(app, "visitor-9");
		int before = MapServer.registrations().size();
		UserSettings.syncSettings(app);
		JSONObject sent = sent(before, "foreign_user_id", "visitor-9");
		assertFalse(sent.getBoolean("enable_location"));
		// Wi-Fi location is sent as false although its preference is true, because location as a
		// whole is off.
		assertFalse(sent.getBoolean("enable_wifi_location"));
		assertTrue(sent.isNull("google_registration_id"));
		assertEquals(app.getPackageName(), sent.getString("package_name"));
		assertEquals("1", sent.getString("app_version"));
		// install_key carries the install id written as a string.
		assertEquals(String.valueOf(UserSettings.getInstallId(app)), sent.getString("install_key"));
	}
}
