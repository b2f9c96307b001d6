/*
 * Hosts the user preference screen as a fragment on API 11 and above, and syncs settings when they
 * change. A settings hash is taken in onCreate and compared on each pause. When the hash differs,
 * the settings are synced and the hash refreshed. If location is no longer allowed, cached
 * locations are dropped and LocationHelper.forceAppChange is called. Debug builds also register
 * the window with ViewServer and add the debug settings.
 */
package meridian.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.util.Dev;
import meridian.util.UserSettings;
import meridian.util.ViewServer;

/**
 * The user preference activity uses a different user preference fragment to
 * utilize the Android 3.0 preference framework functionality.
 *
 */
@TargetApi(11)
public class UserPreferenceActivity extends Activity {
  private Fragment prefsFragment;
  /**
   * Settings hash from the last sync, or from creation.
   */
  private int hash = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Dev.DEBUG) {
      ViewServer.get(this).addWindow(this);
    }
    hash = UserSettings.generateSettingsHash(this);

    /** Add the preference state fragment. */
    if (savedInstanceState == null) {
      // Added only on first creation: after a restore the fragment manager re-adds the saved
      // fragment, so adding it again would duplicate it.
      prefsFragment = new UserPreferenceFragment();
      getFragmentManager().beginTransaction().add(android.R.id.content, prefsFragment).commit();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (Dev.DEBUG) {
      ViewServer.get(this).removeWindow(this);
    }
  }

  @Override
  protected void onPause() {
    if (hash != UserSettings.generateSettingsHash(this)) {
      UserSettings.syncSettings(this);
      // Rehashing after the sync keeps the next pause from syncing again unless something changed.
      hash = UserSettings.generateSettingsHash(this);
      if (!UserSettings.allowLocation(this)) {
        LocationHelper.dumpCachedLocations(this);
        LocationHelper.forceAppChange();
      }
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (Dev.DEBUG) {
      ViewServer.get(this).setFocusedWindow(this);
    }
  }

  /** A user preference fragment to display user preferences. */
  public static class UserPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Push, location and, in debug builds, debug sections are added in that order onto one
      // screen.
      addPreferencesFromResource(R.xml.user_prefs_push);
      addPreferencesFromResource(R.xml.user_prefs_location);

      if (Dev.DEBUG) {
        addPreferencesFromResource(R.xml.debug_settings);
      }
    }
  }

}
