/*
 * Start screen that either opens one fixed app directly, when whitelabel.APP_ID is non-empty, or
 * builds a splash, a featured area and a nearby list. The featured area is org branding when
 * whitelabel.ORG_ID is set, and otherwise a place slideshow with a tab bar and search. Links from
 * the intent data, from broadcasts or from the static openUri become an AppInfo keyed by domain
 * and open as an AppFragment. nearbyPlacesLoaded fills the slideshow and, while the splash is
 * still up, opens the default place. A static instance field exposes the live activity to other
 * code.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import meridian.activity.IntentBuilder;
import meridian.api.APIHelper;
import meridian.fragment.AppFragment;
import meridian.fragment.MeridianStartFragmentManager;
import meridian.fragment.SearchFragment;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.support.ViewPager;
import meridian.util.AnalyticsHelper;
import meridian.view.TabBar;

public class AutoLaunchActivity extends MeridianStartFragmentManager implements TabBar.Listener, AutoLaunchDelegate, SearchFragment.SearchFragmentDelegate {

	private static final boolean DO_TEST = true;
	/**
	 * Set in onCreate; onDestroy clears it only while it still points at the activity being
	 * destroyed, so an older instance never clears a newer one.
	 */
	private static AutoLaunchActivity instance;

	
	private Timer timer;
	
	private SplashFragment splashFragment;
	private OrgBrandingFragment orgFragment;
	private PlaceSlideshowFragment slideshowFragment;
	private TabBarFragment tabBarFragment;
	private FavoritePlacesFragment favoritesFragment;
	private RecentPlacesFragment recentsFragment;
	private NearbyPlacesFragment nearbyFragment;
	
	private APIHelper api;
	
	public static AutoLaunchActivity getInstance() {
		return instance;
	}
	
	// Links that hosted pages and templates broadcast: a link into the open app opens its screen
	// there, any other loads its app.
	private BroadcastReceiver urlStringReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = IntentBuilder.getMeridianBroadcastLinkExtra(intent);
			String id = App.getCurrent().info.id;
			String host = uri == null ? null : uri.getHost();
			// With "a1" open, a link with no host, host "fakedomain", or a host mapped to "a1"
			// opens inside it; any other host goes through openUri to load its app. An empty
			// current id always takes openUri, which ignores a null uri.
			if(uri != null && id.length() > 0 && (host == null || host.equalsIgnoreCase("fakedomain") || id.equals(App.getAppIdForDomain(host, context)))) {
				AppTabView.openUri(AutoLaunchActivity.this, uri);
			} else {
				openUri(uri);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new APIHelper(getApplicationContext());
		instance = this;
		
		// The action name comes from IntentBuilder, so senders and this filter must use the same
		// helper; onDestroy unregisters it.
		registerReceiver(urlStringReceiver, new IntentFilter(IntentBuilder.getMeridianBroadcastLinkAction(this)));
		Uri uri = getIntent().getData();
		
		if(whitelabel.APP_ID.length() > 0) {
			
			// The fixed app is opened by id alone, with no domain lookup; the intent's URI goes
			// along to open inside it.
			AppInfo info = new AppInfo();
			info.id = whitelabel.APP_ID;
			info.isStandardUI = true;
			info.isSDK = false;
			
			launchAppFragment(info, uri);
			
		} else {
			
			splashFragment = new SplashFragment();
			addSplashFragment(splashFragment);
			
			// With an org id no slideshow, tab bar or search is built, so slideshowFragment stays
			// null and nearbyPlacesLoaded skips it.
			if(whitelabel.ORG_ID.length()>0) {
				orgFragment = new OrgBrandingFragment();
				addFeaturedFragment(orgFragment);
			} else {
				slideshowFragment = new PlaceSlideshowFragment(this);			
				tabBarFragment = new TabBarFragment();
				tabBarFragment.setTabBarListener(this);
				
				recentsFragment = new RecentPlacesFragment(this);
				favoritesFragment = new FavoritePlacesFragment(this);
				
				SearchFragment search = new SearchFragment(this,this);
				search.setLaunchDelegate(this);
				
				addSearchFragment(search);
				addFeaturedFragment(slideshowFragment);
				addTabFragment(tabBarFragment);
				
			}
			nearbyFragment = new NearbyPlacesFragment(this);
			addListFragment(nearbyFragment);
			
			if(uri!=null) {
				openUri(uri);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		api.release();
		unregisterReceiver(urlStringReceiver);
		if(instance != null) {
			synchronized(instance) {
				if(instance == this) {
					instance = null;
				}
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(timer!=null) {
			timer.cancel();
			timer.purge();
			timer = null;
			
			removeAppFragment();
			removeDetailFragment();
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	public void openUri(Uri uri) {
		if(uri!=null) {
			
			AnalyticsHelper.trackEvent("Application", "Open URL", uri.toString(), -1);
			
			AppInfo info = new AppInfo();
			info.name = "";
			info.domain = uri.getHost();
			info.isStandardUI = true;

			// Only the exact value "false" turns standard UI off; a missing or other value keeps
			// it on.
			String standardUI = uri.getQueryParameter("standard_ui");
			if(standardUI!=null&&standardUI.equals("false")) {
				info.isStandardUI = false;
			}
			// The id may come back empty for an unknown domain; launchAppFragment still accepts
			// the AppInfo because its domain is set.
			info.id = App.getAppIdForDomain(info.domain,this);
			
			// The splash goes, so that the default place found nearby does not replace the link.
			showPlaces();
			launchAppFragment(info, uri);
		}
	}
	
	@SuppressLint("InlinedApi")
	public static void openUri(Context c, Uri uri) {
		Intent intent = new Intent(c, AutoLaunchActivity.class).setData(uri);
		// From Honeycomb on, the task is cleared so the link starts a fresh task; older versions
		// get only NEW_TASK.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(intent);
	}

	
	// AUTOLAUNCH DELEGATE
	
	@Override
	public void nearbyPlacesLoaded(List<AppInfo> places) {
		AppInfo defaultPlace = null;
		List<AppInfo> featured = new ArrayList<AppInfo>();
		
		// If several places are marked default, the last one wins. A place is featured only when
		// it is featured, uses standard UI and has a non-empty theme image URL.
		for(AppInfo place: places) {
			if(place.isDefault) {
				defaultPlace = place;
			}			
			
			if(place.isFeatured&&place.isStandardUI) {
				if(place.theme.imageURLString!=null&&place.theme.imageURLString.length()>0) {
					featured.add(place);
				}				
			}
		}
		
		if(slideshowFragment!=null) {
			slideshowFragment.setPlaces(featured);
		}
		
		// splashDismissed is inherited; once the splash is gone, a later nearby result never opens
		// a place over the user's choice.
		if(!splashDismissed) {
			if(defaultPlace!=null) {
				launchAppFragment(defaultPlace);
				showPlaces();
			} else {
				showPlaces();				
			}
		}
	}
	
	@Override
	public void tabBarSelectedIndexChanged(int index) {
		// Indexes outside 0 to 2 change nothing.
		if(index == 0) {
			// NEARBY
			addListFragment(nearbyFragment);
		} else if(index == 1) {
			// RECENT
			addListFragment(recentsFragment);
		} else if(index == 2) {
			// FAVORITES
			addListFragment(favoritesFragment);
		}
	}
	
	@Override
	public void launchAppFragment(AppInfo appInfo, Uri uri) {
		this.launchAppFragment(appInfo, null, uri);
	}
	
	@Override
	public void launchAppFragment(AppInfo appInfo) {
		this.launchAppFragment(appInfo, null, null);
	}
	
	@Override
	public void launchAppFragment(AppInfo appInfo, ViewPager.PageTransitionListener listener, Uri uri) {
		// An AppInfo needs a non-empty id or domain; otherwise a stack trace is printed and
		// nothing is opened.
		if(appInfo!=null&&((appInfo.id!=null&&appInfo.id.length()>0)||(appInfo.domain!=null&&appInfo.domain.length()>0))) {
			AppFragment appFragment = new AppFragment();
			Bundle args = new Bundle();
			args.putSerializable("meridian.AppInfo", appInfo);
			if(uri!=null) {
				// The URI travels as a string under "meridian.openURL" and is added only when
				// present.
				args.putString("meridian.openURL", uri.toString());
			}
			appFragment.setArguments(args);
			addAppFragment(appFragment, listener);
		} else {
			// AppInfo is Invalid (. . . frowny . . . )
			new Throwable("Invalid AppInfo tried to launch").printStackTrace(System.err);
		}
	}
	
	
	@Override
	public void launchAppDetail(AppInfo info) {
		// The detail page is built for the given place and stacked by the inherited fragment
		// manager.
		PlaceDetailFragment detail = PlaceDetailFragment.newInstance(this, info);
		addDetailFragment(detail);
	}

	@Override
	public void textUpdated(String newString) {
		
	}
	@Override
	public void searchInitiatedForText(String searchString) {
		
	}
	@Override
	public void appInfoSelectedWithSearchText(String searchString,
			AppInfo appInfo) {
		
	}
	
}
