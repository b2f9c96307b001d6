package meridian.activity;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import meridian.model.SearchResults;
import meridian.model.SearchResults.SearchResult;

/**
 * Suggestions of the search dialog (xml/searchable, xml/placemark_search): the top results of
 * SearchActivity.search for the typed text, each with its link as the intent data that the
 * searchable activity receives with ACTION_VIEW.
 */
public class SearchSuggestionProvider extends ContentProvider {

	/** The page types that search may list: those that IntentBuilder opens. */
	public static final Collection<String> LISTABLES = Arrays.asList("default", "webpage", "list",
			"event_list", "tabs", "flightstats", "slideshow", "poster", "twitter");

	/**
	 * At most ten suggestions are listed.
	 */
	static final int SUGGESTIONS = 10;

	private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The text comes as the selection argument (searchSuggestSelection " ?"); placemark_search
	 * asks under the path "placemarks" for start points.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Only the first path segment decides placemark-only mode.
		boolean placemarksOnly = "placemarks".equals(uri.getPathSegments().get(0));
		// Without a selection argument, or when the search gets no answer (null), the cursor comes
		// back empty.
		List<SearchResult> results = selectionArgs != null && selectionArgs.length > 0
				? SearchActivity.search(selectionArgs[0], placemarksOnly) : null;
		if (results == null)
			return cursor;

		// _ID counts only added rows, so results without a link leave no gaps.
		int id = 0;
		for (SearchResult result : new SearchResults(results).topResults(SUGGESTIONS).results) {
			Uri link = result.getLinkUri(placemarksOnly);
			if (link != null)
				cursor.addRow(new Object[] { id++, result.getTitle(), result.subtitle,
						result.disclosureResource(false), link.toString() });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
