package meridian.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.io.File;

import meridian.activity.BackHandler;
import meridian.activity.FacilitiesFragment;
import meridian.activity.IntentBuilder;
import meridian.activity.MapFragment;
import meridian.model.App;
import meridian.view.HeaderView;

/**
 * An open app: its header over three tabs, the app's home (FeaturedFragment for a standard-UI
 * app, HomeFragment for a legacy one), the map and the facilities. Each tab is a fragment of the
 * hosting activity shown in realtabcontent, made the first time its tab is chosen.
 */
public class AppTabView extends FrameLayout implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	/**
	 * The order matches the addTab calls and the fragment choice in onTabChanged.
	 */
	private static final String[] TAGS = { "meridian.tab.featured", "meridian.tab.map", "meridian.tab.facilities" };

	private final FragmentManager fragmentManager;
	private final TabHost tabHost;
	private final HeaderView header;
	private Fragment current;

	public AppTabView(FragmentActivity activity) {
		super(activity);
		fragmentManager = activity.getSupportFragmentManager();
		LayoutInflater.from(activity).inflate(R.layout.app_tabs, this);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		header = (HeaderView) findViewById(R.id.header);
		header.setHasTabs(true);
		header.setSearchButtonVisible(true);
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	/**
	 * Makes the app current, shows it in the header and, the first time, builds the tabs. The
	 * local "meridian.AppLoaded" broadcast then tells the tab fragments to show the app.
	 */
	public void setApp(App app) {
		App.setCurrent(app);
		header.setTint(app);
		File logo = app.theme.getLogo();
		if (logo != null && logo.exists()) {
			header.setTitle(logo);
		} else {
			header.setTitle(app.info.name);
		}
		// The current tab is below 0 only while no tab exists, so the tabs are built once per
		// view. Later calls only retint the header and broadcast.
		if (tabHost.getCurrentTab() < 0) {
			// Tab fragments left in the activity by an app shown before are dropped first.
			FragmentTransaction t = fragmentManager.beginTransaction();
			for (String tag : TAGS) {
				Fragment f = fragmentManager.findFragmentByTag(tag);
				if (f != null) {
					t.remove(f);
				}
			}
			t.commit();
			// Runs the removal now. Otherwise onTabChanged would find the old fragment by its tag
			// and attach it.
			fragmentManager.executePendingTransactions();
			// Set before the tabs are added, so the first tab's fragment is made through
			// onTabChanged.
			tabHost.setOnTabChangedListener(this);
			addTab(TAGS[0], R.string.header_featured);
			addTab(TAGS[1], R.string.header_map);
			addTab(TAGS[2], R.string.header_facilities);
			tabHost.setCurrentTab(0);
		}
		// Sent on every call, including when the tabs already exist.
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(App.ACTION_APP_LOADED));
	}

	private void addTab(String tag, int title) {
		View indicator = header.newTabIndicator(getContext(), getContext().getString(title), null);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(this));
	}

	@Override
	public View createTabContent(String tag) {
		// The tab's own content stays empty; its fragment is shown in realtabcontent.
		return new View(getContext());
	}

	@Override
	public void onTabChanged(String tag) {
		FragmentTransaction t = fragmentManager.beginTransaction();
		if (current != null) {
			// Detach keeps the fragment in the manager, so the tag lookup finds it later and it is
			// attached again rather than recreated.
			t.detach(current);
		}
		current = fragmentManager.findFragmentByTag(tag);
		if (current == null) {
			if (tag.equals(TAGS[0])) {
				// The home fragment's kind is fixed by the app current when the tab is first
				// chosen.
				current = App.getCurrent().info.isStandardUI ? new FeaturedFragment() : new HomeFragment();
			} else if (tag.equals(TAGS[1])) {
				current = new MapFragment();
			} else {
				current = new FacilitiesFragment();
			}
			t.add(R.id.realtabcontent, current, tag);
		} else {
			t.attach(current);
		}
		t.commit();
		// Runs now, so current is in place before the next tab change or back press.
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Back goes first to the shown tab's fragment; false when it leaves back to the host.
	 */
	public boolean handleBackPress(Object from) {
		// A fragment that is not a BackHandler gives false.
		return current instanceof BackHandler && ((BackHandler) current).handleBackButton(from);
	}

	/**
	 * Opens a link into the current app. A null link or one without a path opens nothing, so a
	 * bare url_scheme link does not come back to the launcher.
	 */
	public static void openUri(Context context, Uri uri) {
		if (uri != null && uri.getPathSegments().size() > 0) {
			Intent intent = IntentBuilder.createIntent(context, uri);
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}
}
