/*
 * Checks which location providers LocationHelper builds for an app and the user's settings, and
 * that a repeating request delivers GPS fixes until its delegate stops needing them. providers
 * resets the default preferences to one setting, makes the app current, acquires a helper and
 * reads the static providers list by reflection, naming each by its class name without the
 * LocationProvider part. Because providers and activeRequests are static, state carries from one
 * call or test to the next, so the second test forces an app change and dumps cached fixes.
 */
package meridian.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import meridian.MainLooper;
import meridian.api.AppDownloaderTest;
import meridian.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** LocationHelper chooses its providers by the app's data and the user's settings. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    static String providers(App app, String setting, boolean value) {
        Context c = RuntimeEnvironment.getApplication();
        // Clearing first leaves only the one setting under test changed from its default.
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().putBoolean(setting, value).commit();
        App.setCurrent(app);
        LocationHelper helper = new LocationHelper(c);
        helper.acquire(c);
        List<String> names = new ArrayList<String>();
        for (Object p : (List<?>) ReflectionHelpers.getStaticField(LocationHelper.class, "providers"))
            names.add(p.getClass().getSimpleName().replace("LocationProvider", ""));
        // Releasing balances the acquire above before the next call.
        helper.release();
        return names.toString();
    }

    @Test
    public void choosesProvidersBySettingsAndAppData() throws Exception {
        App harbor = AppDownloaderTest.open("harbor"), museum = AppDownloaderTest.open("museum");
        // the location server comes before MSE; QUIPS only where the app enables it
        assertEquals("[LocationServerProvider, System, Quips]", providers(harbor, "allow_mse", true));
        assertEquals("[MSE, System]", providers(museum, "allow_mse", true));
        assertEquals("[System]", providers(museum, "allow_mse", false));
        assertEquals("[MSE]", providers(museum, "allow_system_location", false));
        // without location or Wi-Fi location only the location server is left
        assertEquals("[LocationServerProvider]", providers(harbor, "allow_location", false));
        assertEquals("[LocationServerProvider, System]", providers(harbor, "allow_wifi_location", false));
        // forced simulation (MeridianSDK.forceSimulatedLocation) replaces them all
        assertEquals("[Simulated]", providers(harbor, "meridian_force_simulated", true));
    }

    /** The device's GPS reports a fix made the given milliseconds ago */
    static void gps(double lat, double lon, long age) {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(lat);
        gps.setLongitude(lon);
        gps.setAccuracy(3);
        // Backdating by age gives each fix its own time; the test sends them 2000, 1000 and 0 ms
        // old.
        gps.setTime(System.currentTimeMillis() - age);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(gps);
    }

    @Test
    public void aRepeatingRequestHearsEachNewFixUntilItIsNoLongerNeeded() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        App.setCurrent(AppDownloaderTest.open("harbor"));
        LocationHelper helper = new LocationHelper(c);
        helper.acquire(c);
        // the providers and fixes of an earlier test's app go
        LocationHelper.forceAppChange();
        LocationHelper.dumpCachedLocations(c);
        final List<MeridianLocation> heard = new CopyOnWriteArrayList<MeridianLocation>();
        final boolean[] needed = {true};
        final List<?> lodged = ReflectionHelpers.getStaticField(LocationHelper.class, "activeRequests");
        // Counted before requesting so the wait below sees this request's own entry.
        final int before = lodged.size();
        helper.requestLocationNonBlockingRepeating(new LocationHelper.LocationServiceResponseDelegate() {
            public void locationReceived(MeridianLocation location) { heard.add(location); }
            public void errorReceivingLocation(String message) { }
            public boolean stillNeeded() { return needed[0]; }
        }, 200, 60000, 1000);
        // The request is lodged asynchronously, so fixes are sent only once it appears.
        MainLooper.runUntil(() -> lodged.size() == before + 1);
        // Each fix is newer and at a different point than the one before, so each should count as
        // new.
        gps(40.7013, -74.0132, 2000);
        MainLooper.runUntil(() -> heard.size() == 1);
        gps(40.7014, -74.0132, 1000);
        MainLooper.runUntil(() -> heard.size() == 2);
        // Once stillNeeded answers false the third fix is not delivered, leaving two heard.
        needed[0] = false;
        gps(40.7015, -74.0132, 0);
        assertEquals(2, heard.size());
        helper.release();
        // Dropping the cached fixes again keeps them from reaching a later test.
        LocationHelper.dumpCachedLocations(c);
    }
}
