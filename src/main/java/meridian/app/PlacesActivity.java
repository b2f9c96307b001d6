/*
 * Hosts the top-level places tabs under a custom header, adding a featured-map tab when Google map
 * views are supported and an "all" tab in debug builds. The chosen tab index is saved to the
 * activity's preferences on pause and restored on create. Each instance takes a number from a
 * static counter, and on a "meridian.AppClosed" broadcast every instance but the newest finishes
 * itself; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package meridian.app;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;

import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.ViewServer;
import meridian.view.HeaderView;

public class PlacesActivity extends TabActivity {

	private static int globalInstanceNumber = 0;

	public HeaderView header;
	
	/**
	 * Example: instances created as 1, 2 and 3 leave the counter at 3, so on the broadcast 1 and 2
	 * finish and 3 stays.
	 */
	private int instanceNumber = ++globalInstanceNumber;
	
	public static Intent createIntent(Context context) {
		return new Intent(context, PlacesActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}

		setContentView(R.layout.places);

		header = (HeaderView)findViewById(R.id.header);
        header.setHasTabs(true);
        header.setSearchButtonVisible(false);
        header.setTint(Color.rgb(126, 156, 177), Color.WHITE, true);
        header.setTitle(getResources().getDrawable(R.drawable.meridian_title));

		TabHost tabHost = getTabHost();


		// The featured map tab needs the Google maps library; the "all" tab is added only in
		// debug builds.
		if (Dev.supportsGoogleMapView()) {
			Intent intent = new Intent().setClass(this, FeaturedPlacesActivity.class);
			tabHost.addTab(tabHost.newTabSpec("featured").setIndicator(header.newTabIndicator(this, getString(R.string.header_featured), null)).setContent(intent));
		}
		if (Dev.DEBUG) {
			Intent intent = new Intent().setClass(this, AllPlacesActivity.class);
			TabHost.TabSpec spec = tabHost.newTabSpec("all").setIndicator(header.newTabIndicator(this, getString(R.string.header_all), null)).setContent(intent);
			tabHost.addTab(spec);	
		}

		// Mode 0 is this activity's private preferences; with nothing saved, the first tab is
		// shown.
		int selectedTab = getPreferences(0).getInt("selectedTab", 0);
		tabHost.setCurrentTab(selectedTab);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		registerReceiver(appClosedReceiver, intentFilter);
	}
	
	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			if (instanceNumber < globalInstanceNumber) {
				finish();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the foreground event in onResume, so each pause and resume is recorded.
		AnalyticsHelper.trackEvent("Application", "Entered Background", null, -1);

		SharedPreferences.Editor editor = getPreferences(0).edit();
		editor.putInt("selectedTab", getTabHost().getCurrentTab());
		// commit writes synchronously, so the index is stored before the activity can be stopped.
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Dev.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}

		AnalyticsHelper.trackEvent("Application", "Entering Foreground", null, -1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}
		
		unregisterReceiver(appClosedReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change asks for portrait again, keeping the screen upright.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
