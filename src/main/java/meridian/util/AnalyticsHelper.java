/*
 * Wraps the shared analytics tracker so that page views and events are sent only after a session
 * exists. isSessionStarted reads the tracker's private parent field through reflection and treats
 * a non-null value as a started session. trackPage and trackEvent check it first and return
 * whether they forwarded the hit, so startSession must run before any tracking call for hits to be
 * sent.
 */
package meridian.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;

public class AnalyticsHelper {
	public final static boolean DEBUG = false;
	public final static String DEBUG_TAG = "Analytics Helper";
	
	public static boolean isSessionStarted(GoogleAnalyticsTracker tracker){
		try {
			Field parentField = tracker.getClass().getDeclaredField("parent");
			parentField.setAccessible(true);
			return parentField.get(tracker) != null;
		}
		catch (final Exception e) {
			// Any reflection failure, such as the field not existing, counts as no session, so
			// tracking calls return false and send nothing.
			return false;
		}
	}
	
	public static boolean trackPage(String page) {
		if (AnalyticsHelper.isSessionStarted(GoogleAnalyticsTracker.getInstance())){
			GoogleAnalyticsTracker.getInstance().trackPageView(page);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean trackEvent(String category, String action, String label, int value){
		if (AnalyticsHelper.isSessionStarted(GoogleAnalyticsTracker.getInstance())){
			GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, value);
			return true;
		} else {
			return false;
		}
	}
	
	public static void startSession(String account, int multiplier, Context context){
		GoogleAnalyticsTracker.getInstance().startNewSession(
				account,
				multiplier,
				context);
	}

	public static void setCustomVar(int index, String name, String value, int scope){
		GoogleAnalyticsTracker.getInstance().setCustomVar(index, name, value, scope);
	}
}
