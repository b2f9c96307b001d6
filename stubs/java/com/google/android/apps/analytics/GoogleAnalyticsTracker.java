/*
 * Stand-in for the Google Analytics v1 SDK's GoogleAnalyticsTracker (outside code this build can't have), written
 * from the project's callers: it keeps the session's page views, events and custom variables in memory and sends
 * nothing. `parent` is set by startNewSession; meridian.util.AnalyticsHelper reads it by reflection.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private Context parent;
	private String accountId;
	private int dispatchPeriod;
	private final List<String> pageViews = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();
	private final Map<Integer, String> customVars = new TreeMap<Integer, String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		this.parent = context;
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		events.add(category + "," + action + "," + label + "," + value);
	}

	public void setCustomVar(int index, String name, String value, int scope) {
		customVars.put(index, name + "=" + value + "," + scope);
	}
}
