/*
 * Turns text typed into a search field into place suggestions. runQueryOnBackgroundThread fills an
 * AppCursor with (_id, AppInfo) rows from a blocking server call. convertToString and bindView
 * read the AppInfo back out of the current row, so every cursor this adapter shows must be an
 * AppCursor laid out as COLUMNS.
 */
package meridian.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.AppInfo;
import meridian.util.Json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestions for the place search field: the typed text is sent to the server's place search
 * (apps/search?q=) and each place found becomes a row whose "meridian_model_appinfo" column holds
 * its AppInfo.
 */
public class AppSearchProvider extends CursorAdapter {

    public static final String COLUMN_APPINFO = "meridian_model_appinfo";
    /**
     * CursorAdapter needs an "_id" column; the second column carries the AppInfo object itself,
     * not text.
     */
    private static final String[] COLUMNS = { "_id", COLUMN_APPINFO };

    private final APIHelper api;

    public AppSearchProvider(Context context, APIHelper api, Cursor c) {
        super(context, c, 0);
        this.api = api;
    }

    /**
     * Runs on the filter's thread, so the call is synchronous; a failed call gives no rows.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        AppCursor cursor = new AppCursor(COLUMNS);
        // A null constraint counts as empty, and the trim means text of only spaces gives an empty
        // cursor without a server call.
        String text = constraint == null ? "" : constraint.toString().trim();
        if (text.length() == 0) {
            return cursor;
        }
        // The anonymous listener below reaches the adapter's context through this final local.
        final Context context = mContext;
        try {
            // Uri.encode escapes the text for the query string, so "Hall B & C" goes out as
            // Hall%20B%20%26%20C and the ampersand cannot start a new parameter.
            List<AppInfo> places = api.synchronusCall("apps/search?q=" + Uri.encode(text), new APIHelper.APISyncResponseListener<List<AppInfo>>() {
                @Override
                public boolean useCacheResponse(APIHelper.APIResponse cachedResult, List<AppInfo> processed) {
                    return false;
                }

                @Override
                public List<AppInfo> processAPIResponse(APIHelper.APIResponse result) throws APIHelper.APIUnexpectedResultException {
                    JSONObject json = result.toJSONObject();
                    if (json == null) {
                        throw new APIHelper.APIUnexpectedResultException();
                    }
                    List<AppInfo> infos = new ArrayList<AppInfo>();
                    try {
                        // A reply without an "apps" array, or with an entry AppInfo cannot read,
                        // fails as a whole rather than giving a partial list.
                        for (JSONObject o : Json.objects(json.getJSONArray("apps"))) {
                            infos.add(new AppInfo(context, o));
                        }
                    } catch (JSONException e) {
                        throw new APIHelper.APIUnexpectedResultException();
                    }
                    return infos;
                }
            });
            for (AppInfo info : places) {
                // The count before each add numbers the rows 0, 1, 2 and so on for _id.
                cursor.addRow(new Object[] { cursor.getCount(), info });
            }
        } catch (IOException e) {
            // Rows are added only after the call returns, so a failed call leaves the cursor
            // empty.
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Column 1 holds the AppInfo; its name is the text the field takes for a picked
        // suggestion.
        return ((AppInfo) ((AppCursor) cursor).get(1)).name;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(convertToString(cursor));
    }
}
