/*
 * Keeps a most-recent-first list of up to 20 visited places as a JSON array string under "apps" in
 * the "RecentPlaces" preferences file, and shows that list in a list fragment. The static helpers
 * read, prepend and clear the stored array without needing a fragment instance. On every resume
 * the fragment rebuilds its in-memory list from storage and notifies its adapter, which is backed
 * directly by that list. Tapping a row hands the place to the launch delegate, and the options
 * menu entry wipes both the store and the display.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RecentPlacesFragment extends ListFragment {

	private static final String PREFS_NAME = "RecentPlaces";
	private static final int MAX_RECENT_PLACES = 20;

	private final List<AppInfo> recentObjects = new ArrayList<AppInfo>();

	private final AutoLaunchDelegate launchDelegate;

	public RecentPlacesFragment(AutoLaunchDelegate launchDelegate) {
		super();

		this.launchDelegate = launchDelegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		setListAdapter(new RecentPlacesAdapter(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PlaceListLayout layout = new PlaceListLayout(getActivity());
		layout.setEmptyTitle(getString(R.string.empty_recents_title));
		layout.setEmptyMessage(getString(R.string.empty_recents_message));
		return layout;
	}

	private class RecentPlacesAdapter extends ArrayAdapter<AppInfo> {
		public RecentPlacesAdapter(Context context) {
			// Passing recentObjects gives the adapter this same list, so changes to it show after
			// notifyDataSetChanged; the zero resource ids go unused because getView builds the
			// rows itself.
			super(context, 0, 0, recentObjects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AppInfo info = recentObjects.get(position);
			View view = null;

			if (info == null) {
				view = null;
			} else {

				// Recycled rows are reused and only get the new place bound to them.
				if (convertView == null) {
					convertView = new PlaceListItemView(getContext());
				}

				((PlaceListItemView)convertView).setPlace(info);
				view = convertView;
			}

			return view;
		}

	}

	public static List<JSONObject> getRecentPlaces(Application application) {

		SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
		List<JSONObject> list;

		try {
			// A missing key reads as "[]" and gives an empty list; text that fails to parse is
			// logged and also gives an empty list.
			list = Json.objects(new JSONArray(prefs.getString("apps", "[]")));
		} catch (JSONException e) {
			e.printStackTrace();
			list = new ArrayList<JSONObject>();
		}

		return list;
	}

	public static void addRecentPlace(AppInfo info, Application application) {

		// Places with an empty name or id are never stored.
		if (info.name.length() == 0 || info.id.length() == 0) {
			return;
		}

		try {
			List<JSONObject> oldRecents = getRecentPlaces(application);

			JSONArray newRecents = new JSONArray();
			newRecents.put(info.toJSON());	

			// The new place goes first, then at most 19 older entries are examined, skipping any
			// with the same id so a revisited place moves to the front. Example: [A, B, C] plus B
			// becomes [B, A, C]; a skipped duplicate still counts toward the 19.
			for (int i = 0; i < MAX_RECENT_PLACES - 1 && i < oldRecents.size(); i++) {
				JSONObject obj = oldRecents.get(i);

				if (!obj.optString("id").equals(info.id)) {
					newRecents.put(obj);
				}
			}

			SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("apps", newRecents.toString());
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void clearRecentPlaces(Application application) {
		SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("apps");
		editor.commit();
	}

	@Override 
	public void onResume() {
		super.onResume();

		// Cleared and refilled from storage so places recorded elsewhere appear; entries that fail
		// to parse are skipped.
		recentObjects.clear();

		List<JSONObject> infos = getRecentPlaces(getActivity().getApplication());
		for (JSONObject o : infos) {
			AppInfo app = null;
			
			try {
				app = new AppInfo(getActivity(), o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (app != null) {
				recentObjects.add(app);
			}
		}

		((RecentPlacesAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		if (launchDelegate != null) {
			AppInfo info = recentObjects.get(position);
			// Records the selection with the place's tracking prefix before opening its detail;
			// nothing happens without a delegate.
			AnalyticsHelper.trackEvent("Application", "Recent Place Selected", info.trackingPrefix(), -1);
			launchDelegate.launchAppDetail(info);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add("Clear recents").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Clears storage and the shown list, then notifies the adapter so the empty panel appears;
		// returning true marks the selection as handled.
		clearRecentPlaces(getActivity().getApplication());
		recentObjects.clear();
		((RecentPlacesAdapter) getListAdapter()).notifyDataSetChanged();

		return true;
	}

}
