/*
 * Hosts either TemplateViewFragment or TemplateViewFragmentLegacy in the content view, and
 * finishes when a "meridian.AppClosed" broadcast arrives. The fragment is chosen only on first
 * creation; after a restore the fragment manager brings back the one already added. Orientation is
 * set to portrait on each configuration change.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import meridian.model.App;
import meridian.util.Dev;
import meridian.util.ViewServer;

public class TemplateViewActivity extends FragmentActivity {

	/**
	 * Only one of the two is assigned, and neither is set when the activity is restored.
	 */
	private TemplateViewFragment templateFragment;
	private TemplateViewFragmentLegacy templateFragmentLegacy;

	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	public static final String TEMPLATE_ID = "meridian.TemplateId";
	public static String TEMPLATE_QUERY = "meridian.TemplateQuery";

	@Override
	public boolean onSearchRequested() {
		// SearchActivity.handleSearchRequest decides first; when it returns false, the default
		// search is not started.
		if (!SearchActivity.handleSearchRequest(this))
			return false;

		return super.onSearchRequested();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Dev.DEBUG)
			ViewServer.get(this).addWindow(this);

		// Skipped on restore so a second fragment isn't stacked on the restored one.
		if (savedInstanceState == null) {
			// A template id (IntentBuilder.createIntentForTemplate, also for SDK apps) is read only
			// by the legacy fragment; otherwise isStandardUI selects the fragment.
			if (App.getCurrent().info.isStandardUI && !getIntent().hasExtra(TEMPLATE_ID)) {
				templateFragment = new TemplateViewFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					templateFragment).commit();
			} else {
				templateFragmentLegacy = new TemplateViewFragmentLegacy();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					templateFragmentLegacy).commit();
			}
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(appClosedReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(appClosedReceiver);
		super.onDestroy();

		if (Dev.DEBUG)
			ViewServer.get(this).removeWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Dev.DEBUG)
			ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change asks for portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
