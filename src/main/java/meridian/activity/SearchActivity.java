package meridian.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meridian.layout.SearchLayout;
import meridian.layout.SearchResultLayout;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.Placemark;
import meridian.model.SearchListItem;
import meridian.model.SearchResults;
import meridian.model.SearchResults.RemoteSearchResult;
import meridian.model.SearchResults.SearchResult;
import meridian.util.Net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The searchable activity of an app (xml/searchable). ACTION_SEARCH lists the results for the
 * query: the local matches over placemarks, pages and events, then the results of the app's
 * search_url. A tapped result, a suggestion (ACTION_VIEW with the result's link as data) and a
 * standard-UI result (EXTRA_DATA_KEY, action ACTION_VIEW or "meridian.GetDirections") open their
 * screen through IntentBuilder.
 */
public class SearchActivity extends ListActivity {

	private SearchLayout layout;
	private TextView message;
	/**
	 * The adapter's backing list. It is changed only on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
	private final List<SearchResult> results = new ArrayList<SearchResult>();
	private Bundle appData;
	private SearchTask searchTask;

	/**
	 * Whether the caller may go on with the search dialog: only inside an opened app.
	 */
	public static boolean handleSearchRequest(Activity activity) {
		return activity != null && App.getCurrent() != null;
	}

	public static boolean handleSearchRequest(Fragment fragment) {
		return handleSearchRequest(fragment.getActivity());
	}

	/**
	 * The results for the terms, best first: the local ones (placemark names only when
	 * placemarksOnly), then those of the app's search_url, asked with the parameter q. Null when the
	 * remote search gives no answer. It may use the network, so it runs off the UI thread.
	 */
	public static List<SearchResult> search(String terms, boolean placemarksOnly) {
		App app = App.getCurrent();
		List<SearchResult> list = new ArrayList<SearchResult>();
		// SearchResults lower-cases what it searches, not the terms
		terms = terms == null ? "" : terms.trim().toLowerCase(Locale.US);
		// No app or blank terms give an empty list, not null, so the screen says "no matches"
		// rather than "no connection".
		if (app == null || terms.length() == 0)
			return list;

		// Local results come first, then remote ones.
		list.addAll(new SearchResults(terms, placemarksOnly).results);

		if (!placemarksOnly && app.hasRemoteSearch()) {
			// a Uri from app.xml, a String from a JSON stub
			Uri uri = Uri.parse(app.properties.get("search_url").toString()).buildUpon()
					.appendQueryParameter("q", terms).build();
			JSONObject json = Net.getJSON(uri, false);
			// No answer drops the local results as well: the whole search is null and the screen
			// says "no connection".
			if (json == null)
				return null;
			try {
				list.addAll(new SearchResults(json).results);
			} catch (JSONException e) {
				// A reply that is not valid results JSON is treated like no reply.
				return null;
			}
		}
		return list;
	}

	/**
	 * Placemark names only, as start points for directions (SearchActivityPlacemarkOnly).
	 */
	protected boolean placemarksOnly() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layout = new SearchLayout(this);
		setContentView(layout);
		layout.getHeader().setTint(App.getCurrent());
		layout.getHeader().setTitle(getString(R.string.mr_header_search));

		message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		message.setTextColor(0xFFFFFFFF);
		layout.getFrame().addView(message);
		getListView().setEmptyView(message);
		setListAdapter(new ResultsAdapter());

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (searchTask != null)
			searchTask.cancel(true);
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		// Kept so that a tapped result passes the search's app_data on, as a suggestion would.
		appData = intent.getBundleExtra(SearchManager.APP_DATA);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			message.setText(R.string.mr_search_searching);
			// The list is emptied before the new search starts, so old results never show under
			// the new query.
			results.clear();
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			// A cancelled AsyncTask does not run onPostExecute, so an older query never adds its
			// results to this list.
			if (searchTask != null)
				searchTask.cancel(true);
			searchTask = new SearchTask(query);
			searchTask.execute();
		} else {
			// Any other action is a picked result. This activity finishes even when nothing opens.
			Intent target = intentFor(intent);
			if (target != null)
				startActivity(target);
			finish();
		}
	}

	/**
	 * The screen that a picked result opens, or null.
	 */
	@SuppressWarnings("unchecked")
	protected Intent intentFor(Intent intent) {
		String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
		if (data != null) {
			// a StandardUISearchResult: the item is the start of directions, or a list item
			try {
				// The extra holds a SearchListItem as JSON.
				SearchListItem item = new SearchListItem(new JSONObject(data));
				App app = App.getCurrent();
				// Builds directions with the item's placemark, looked up by identifier, and the
				// list sent as meridian.ToNearestPlacemark.
				if ("meridian.GetDirections".equals(intent.getAction()))
					return IntentBuilder.createDirectionsIntent(app,
							(List<Placemark>) intent.getSerializableExtra("meridian.ToNearestPlacemark"), null,
							app.placemarks.get(item.identifier));
				if (item.isGroupedFacility())
					return IntentBuilder.createDirectionsIntent(app, item.type);
				return IntentBuilder.createIntentForListItem(this, item);
			} catch (JSONException e) {
				e.printStackTrace();
				// Unreadable item data opens nothing.
				return null;
			}
		}
		// A suggestion: ACTION_VIEW with the result's link as data.
		return intent.getData() != null ? IntentBuilder.createIntent(this, intent.getData()) : null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri link = results.get(position).getLinkUri(placemarksOnly());
		Intent target = link == null ? null
				: intentFor(new Intent(Intent.ACTION_VIEW, link).putExtra(SearchManager.APP_DATA, appData));
		if (target != null)
			startActivity(target);
	}

	private class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {
		private final String query;

		SearchTask(String query) {
			this.query = query;
		}

		@Override
		protected List<SearchResult> doInBackground(Void... params) {
			return search(query, placemarksOnly());
		}

		@Override
		protected void onPostExecute(List<SearchResult> found) {
			// Cleared so that onDestroy and the next search do not cancel a finished task.
			searchTask = null;
			// This text shows only while the list is empty, since it is the list's empty view, so
			// "no matches" is set even when results follow.
			message.setText(found == null ? getString(R.string.mr_search_no_connection)
					: getString(R.string.mr_search_no_matches_for, query));
			if (found != null)
				results.addAll(found);
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		}
	}

	private class ResultsAdapter extends ArrayAdapter<SearchResult> {
		/**
		 * Screen size classes are ordered, so this counts both large and xlarge screens.
		 */
		private final boolean tablet = (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		ResultsAdapter() {
			super(SearchActivity.this, 0, results);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reusing convertView assumes every row is a SearchResultLayout.
			SearchResultLayout row = convertView != null ? (SearchResultLayout) convertView
					: new SearchResultLayout(getContext());
			SearchResult result = getItem(position);
			row.getTitle().setText(result.getTitle());
			row.getSubTitle().setText(result.subtitle);
			row.getSubTitle().setVisibility(result.subtitle.length() > 0 ? View.VISIBLE : View.GONE);
			row.getDisclosure().setImageResource(result.disclosureResource(tablet));

			RemoteSearchResult remote = result instanceof RemoteSearchResult ? (RemoteSearchResult) result : null;
			// A null URI clears any image left in a reused row.
			row.getImage().setImageURI(remote != null ? remote.imageUri : null);
			row.getImage().setVisibility(remote != null && remote.imageUri != null ? View.VISIBLE : View.GONE);
			// Hidden first so a reused row does not keep it. Only remote results set it.
			row.getDecorator().setVisibility(View.GONE);
			if (remote != null)
				row.getDecorator().setResult(remote);
			return row;
		}
	}
}
