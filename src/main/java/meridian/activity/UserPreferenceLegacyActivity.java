/*
 * Older preference screen built directly on PreferenceActivity, with the same sections and the
 * same hash check on pause. The check syncs settings and drops cached locations when location is
 * no longer allowed.
 */
package meridian.activity;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.util.Dev;
import meridian.util.UserSettings;

public class UserPreferenceLegacyActivity extends PreferenceActivity {
  private int hash = 0;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle aSavedState) {
    super.onCreate(aSavedState);
    // On API 11 and above nothing is added and hash stays 0, so the first pause compares 0 with
    // the current hash.
    if (Build.VERSION.SDK_INT < 11) {
      addPreferencesFromResource(R.xml.user_prefs_push);
      addPreferencesFromResource(R.xml.user_prefs_location);
      if (Dev.DEBUG) {
        addPreferencesFromResource(R.xml.debug_settings);
      }
      hash = UserSettings.generateSettingsHash(this);
    }
  }

  @Override
  protected void onPause() {
    if (hash != UserSettings.generateSettingsHash(this)) {
      UserSettings.syncSettings(this);
      hash = UserSettings.generateSettingsHash(this);
      if (!UserSettings.allowLocation(this)) {
        LocationHelper.dumpCachedLocations(this);
        LocationHelper.forceAppChange();
      }
    }
    super.onPause();
  }

}
