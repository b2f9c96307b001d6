package meridian.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The prefs are cleared first, so each call differs from the defaults only in the one setting.
     * The names drop the suffix "LocationProvider" where it occurs; "LocationServerProvider" does
     * not contain it and keeps its whole name.
     */
    static String providers(App app, String setting, boolean value) {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().putBoolean(setting, value).commit();
        App.setCurrent(app);
        LocationHelper helper = new LocationHelper(c);
        // The list is a static field filled by acquire, so it has to be read before release.
        helper.acquire(c);
        List<String> names = new ArrayList<String>();
        for (Object p : (List<?>) ReflectionHelpers.getStaticField(LocationHelper.class, "providers"))
            names.add(p.getClass().getSimpleName().replace("LocationProvider", ""));
        // Releasing here leaves the next call to build its own list.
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
}
