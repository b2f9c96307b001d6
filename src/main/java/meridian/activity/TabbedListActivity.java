/*
 * Shows several lists behind a tab bar, all sharing one ListViewFragment whose contents are
 * swapped on each tab change. The TABS extra is the list item's attributes as a JSON string: type
 * "flightstats" yields fixed arrivals and departures tabs, otherwise each entry of its "tabs"
 * array yields a tab whose URL is built from its link. setSelectedIndex saves the scroll position
 * of the tab being left, then either reuses a list cached by listLoaded or clears the fragment and
 * pushes a ListViewActivity intent to load it. A "meridian.AppClosed" broadcast finishes the
 * activity.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import meridian.layout.TabbedListLayout;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListItem;
import meridian.util.Json;
import meridian.view.TabBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabbedListActivity extends FragmentActivity implements ListViewFragment.ListViewDelegate, TabBar.Listener {

	public static final String TABS = "meridian.Tabs";
	public static final String TABS_TITLE = "meridian.TabsTitle";

	/**
	 * Per-tab state; tabs and the tab bar are filled in the same order, so a tab bar index is also
	 * an index into tabs.
	 */
	private class TabInfo {

		/**
		 * Null when the link has fewer than two path components; such a tab never matches in
		 * listLoaded.
		 */
		public String listURL;
		public ListInfo list;
		/**
		 * Scroll position saved when the tab is left and restored when it is selected again with a
		 * cached list.
		 */
		public int listPos;

		public TabInfo() {}

		public TabInfo(String listLink) {
			// The second path component of the link is the list's page id
			String[] pathComponents = listLink.split("/");

			// Example: link "page/42" gives "list?id=<app id>&page_id=42"; a link without "/"
			// leaves listURL null.
			if (pathComponents.length > 1) {
				String listId = pathComponents[1];
				listURL = String.format("list?id=%s&page_id=%s", App.getCurrent().info.id, listId);
			}
		}
	}

	private TabbedListLayout layout;
	private ListViewFragment listFragment;
	private List<TabInfo> tabs;
	private int selectedIndex;

	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * The attributes travel as a JSON string and are parsed again in onCreate.
	 */
	public static Intent createIntent(Context context, ListItem listItem) {
		return new Intent(context, TabbedListActivity.class)
			.putExtra(TABS, listItem.attributes.toString())
			.putExtra(TABS_TITLE, listItem.name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		// Registered here and unregistered in onDestroy.
		registerReceiver(appClosedReceiver, intentFilter);

		layout = new TabbedListLayout(this);
		layout.getHeader().setTitle(getIntent().getStringExtra(TABS_TITLE));
		layout.getTabBar().setListener(this);
		
		tabs = new ArrayList<TabInfo>();
		
		String listItemString = getIntent().getStringExtra(TabbedListActivity.TABS);

		try {
			JSONObject listItemJson = new JSONObject(listItemString);
			// optString returns "" for a missing type, so the comparison cannot throw.
			if(listItemJson.optString("type")
				.equals("flightstats")  ) {

				TabInfo arrivalsTab = new TabInfo();
				arrivalsTab.listURL = String.format("list/flights?id=%s&arrivals_only=true", App.getCurrent().info.id);
				String arrivalsText = getString(R.string.mr_flight_arrivals);
				
				TabInfo departuresTab = new TabInfo();
				departuresTab.listURL = String.format("list/flights?id=%s&departures_only=true", App.getCurrent().info.id);
				String departuresText = getString(R.string.mr_flight_departures);
				
				tabs.add(arrivalsTab);
				tabs.add(departuresTab);
				layout.getTabBar().addTab(arrivalsText);
				layout.getTabBar().addTab(departuresText);
				
			} else {
				JSONArray tabsJson = listItemJson.getJSONArray("tabs");
		
				for (JSONObject tab : Json.objects(tabsJson))
				{
					TabInfo tabInfo = new TabInfo(tab.optString("link"));
					tabs.add(tabInfo);
					layout.getTabBar().addTab(tab.optString("title"));
				}	
			}
		} catch (JSONException e) {
			// On malformed JSON, tabs parsed before the error remain and the activity still opens.
			e.printStackTrace();
		}

		setContentView(layout);

		listFragment = new ListViewFragment();
		listFragment.setDelegate(this);
		getSupportFragmentManager().beginTransaction().add(android.R.id.list, listFragment).commit();

		// With no tabs, the range check in setSelectedIndex makes this do nothing.
		setSelectedIndex(0);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(appClosedReceiver);
		super.onDestroy();
	}

	@Override
	public void listLoaded(ListInfo list, String listURL) {
		// Matches by URL rather than by selected index, so a list that finishes loading after a
		// tab switch is cached for the tab that requested it.
		for (TabInfo tab : tabs) {
			if (tab.listURL != null && tab.listURL.equals(listURL))
				tab.list = list;
		}
	}

	@Override
	public void tabBarSelectedIndexChanged(int newIndex) {
		setSelectedIndex(newIndex);
	}

	private void setSelectedIndex(int index) {
		// Ignores out-of-range indexes, including every index when tabs is empty.
		if (index < 0 || index >= tabs.size())
			return;

		// selectedIndex still names the previous tab here; on the first call from onCreate it is
		// 0, so tab 0 saves its own initial position.
		TabInfo oldTab = tabs.get(selectedIndex);
		oldTab.listPos = listFragment.getScrollPosition();
		listFragment.cancelLoading();

		selectedIndex = index;
		TabInfo selectedTab = tabs.get(selectedIndex);

		// A cached list is shown at once with its scroll position, with no reload.
		if (selectedTab.list != null) {
			listFragment.setList(selectedTab.list, selectedTab.listURL);
			listFragment.setScrollPosition(selectedTab.listPos);
		} else {
			listFragment.clearList();
			// The fragment loads the tab's list from this intent's list URL; the result comes back
			// through listLoaded.
			Intent intent = new Intent(App.getCurrent().getContext(), ListViewActivity.class)
							.putExtra("meridian.ListUrl", selectedTab.listURL);
			listFragment.pushIntent(intent);
		}
	}
}
