/*
 * Shows the user's favorite places, which are stored as a JSON array string under "apps" in the
 * FavoritePlaces shared preferences. The static helpers read, test and change that array.
 * setFavorited rewrites the array, then sends a local ACTION_FAVORITES_CHANGED broadcast. The
 * fragment listens for it between onViewCreated and onDestroyView and rebuilds its list, which it
 * also does on each resume. The adapter wraps the same favorites list, so reloadData changes it in
 * place and notifies the adapter. Tapping a row hands the place to the delegate's launchAppDetail.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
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
public class FavoritePlacesFragment extends ListFragment {
	private static final String PREFS_NAME = "FavoritePlaces";

	/**
	 * Local broadcast that setFavorited sends after every change; receivers reload from
	 * preferences.
	 */
	public static final String ACTION_FAVORITES_CHANGED = "meridian.FavoritesChanged";

	/**
	 * May be null; clicks are then ignored.
	 */
	private final AutoLaunchDelegate launchDelegate; // Interface to launch/detail for places





	/**
	 * The adapter wraps this same list, so it must be cleared and refilled, never replaced.
	 */
	private final List<AppInfo> favorites = new ArrayList<AppInfo>(); // Favorited places shown in the list




	public FavoritePlacesFragment(AutoLaunchDelegate launchDelegate) {
		super();
		this.launchDelegate = launchDelegate;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up changes made while no receiver was registered.
		reloadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final PlaceListLayout layout = new PlaceListLayout(getActivity());

		layout.setEmptyTitle(getString(R.string.empty_favorites_title));
		layout.setEmptyMessage(getString(R.string.empty_favorites_message));

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is set before the receiver is registered, so a broadcast-driven reloadData
		// always finds it.
		setListAdapter(new FavoritePlacesAdapter(getActivity()));
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FAVORITES_CHANGED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favoritesChangedReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favoritesChangedReceiver);
	}

	// ============================================================================================
	// Favorites Model
	// ============================================================================================
	private void reloadData() {
		// An entry that fails to parse as AppInfo is skipped, and the rest still load.
		favorites.clear();
		final List<JSONObject> infos = getFavoritePlaces(getActivity().getApplication());
		for (final JSONObject o : infos) {
			AppInfo app = null;
			try {
				app = new AppInfo(getActivity(), o);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			if(app != null) {
				favorites.add(app);
			}
		}

		((FavoritePlacesAdapter)getListAdapter()).notifyDataSetChanged();
	}

	private BroadcastReceiver favoritesChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadData();
		}
	};

	public static List<JSONObject> getFavoritePlaces(Application application) {
		// Mode 0 is private. A missing key reads as an empty array, and a corrupt string also
		// yields an empty list.
		final SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
		List<JSONObject> list;
		try {
			list = Json.objects(new JSONArray(prefs.getString("apps", "[]")));
		} catch (final JSONException e) {
			e.printStackTrace();
			list = new ArrayList<JSONObject>();
		}

		return list;
	}

	/**
	 * Puts the place first when favorited, then copies every old entry with a different id. This
	 * drops duplicates and moves a re-favorited place to the front. For example, [A, B, C] becomes
	 * [B, A, C] when favoriting B, and [A, C] when unfavoriting B.
	 */
	public static void setFavorited(AppInfo info, boolean favorited, Application application) {
		try {
			final List<JSONObject> oldFaves = getFavoritePlaces(application);
			final JSONArray newFaves = new JSONArray();
			if (favorited) {
				newFaves.put(info.toJSON());
			}
			for (int i = 0; i < oldFaves.size(); i++) {
				final JSONObject obj = oldFaves.get(i);
				if(!obj.optString("id").equals(info.id)) {
					newFaves.put(obj);
				}
			}
			final SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, 0);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("apps", newFaves.toString());
			// commit writes synchronously, so receivers reading preferences after the broadcast
			// see the new array.
			editor.commit();
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// The broadcast is sent even when building the array failed and nothing was saved.
		LocalBroadcastManager mng = LocalBroadcastManager.getInstance(application);
		mng.sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
	}

	/**
	 * A null info is never favorited; otherwise the stored entries' "id" strings are compared with
	 * info.id.
	 */
	public static boolean isPlaceFavorited(AppInfo info, Application application) {
		if(info != null) {
			final List<JSONObject> faves = getFavoritePlaces(application);
			for(final JSONObject o : faves) {
				if(o.optString("id").equals(info.id)) {
					return true;
				}
			}
		}
		return false;
	}

	// ============================================================================================
	// Adapter
	// ============================================================================================
	private class FavoritePlacesAdapter extends ArrayAdapter<AppInfo> {
		public FavoritePlacesAdapter(final Context context) {
			// The resource ids of 0 go unused, because getView builds its own rows.
			super(context, 0, 0, favorites);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are PlaceListItemView instances, reused when given; a null entry returns a null
			// view.
			final AppInfo info = favorites.get(position);

			if (info == null) {
				convertView = null;
			} else {  
				if (convertView == null) {
					convertView = new PlaceListItemView(getContext());
				}

				((PlaceListItemView)convertView).setPlace(info);
			}	 
			return convertView;
		}
	}

	// ============================================================================================
	// Clicks
	// ============================================================================================
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped place is found by position in the same list the adapter shows.
		if(launchDelegate != null) {
			final AppInfo info = favorites.get(position);
			AnalyticsHelper.trackEvent("Application", "Favorite Place Selected", info.trackingPrefix(), -1);
			launchDelegate.launchAppDetail(info);	
		}		
	}
}
