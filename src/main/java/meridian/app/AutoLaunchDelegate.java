/*
 * Callbacks that place lists use to report loaded nearby places and to ask the host to open a
 * place's app, optionally with a deep link or transition listener, or its detail.
 */
package meridian.app;

import android.net.Uri;

import java.util.List;

import meridian.model.AppInfo;
import meridian.support.ViewPager;

public interface AutoLaunchDelegate {
	void nearbyPlacesLoaded(List<AppInfo> results);
	void launchAppFragment(AppInfo selected, Uri deepLink);
	void launchAppFragment(AppInfo selected, ViewPager.PageTransitionListener transitionListener, Uri deepLink);
	void launchAppDetail(AppInfo appInfo);
	void launchAppFragment(AppInfo selected);
}
