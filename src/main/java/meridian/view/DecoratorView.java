/*
 * Shows a search result's decorator as a short bold text badge whose background and text colour
 * follow the decorator's type. setResult picks the path: a decorator already on the result is
 * shown at once, a result with only a decorator URI goes through downloadDecorator, and a result
 * with neither hides the view. DownloadTask is held in one field, fetches the decorator JSON off
 * the main thread and hands its result back through onDownloadComplete.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import meridian.lib.R;
import meridian.model.Decorator;
import meridian.model.SearchResults;
import meridian.util.Dev;
import meridian.util.Net;

public class DecoratorView extends TextView {
    private DownloadTask downloadTask;

    public DecoratorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the default look: bold text, a faint dark shadow one pixel above the text, and 11
        // sp text on the normal badge background; "Sample" stays until a result is set.
        setTypeface(getTypeface(), Typeface.BOLD);
        setShadowLayer(0.1f, 0.0f, -1.0f, 0x55000000);
        setTextSize(11);
        setText("Sample");
        setBackgroundResource(R.drawable.mr_badge_normal);
    }

    /**
     * The SDK check keeps setBackground, which was added in API 16, from running on older devices,
     * so the lint warning for it is suppressed.
     */
    @SuppressLint("NewApi")
    private void setViewBackground(Drawable d) {
        if (Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(d);
        else
            setBackground(d);
    }
	
	
	/* Downloading Result Decorators */

    private class DownloadTask extends AsyncTask<SearchResults.RemoteSearchResult, Integer, SearchResults.RemoteSearchResult> {

        @Override
        protected SearchResults.RemoteSearchResult doInBackground(SearchResults.RemoteSearchResult... results) {
            try {
                // Runs on a worker thread; any failure in fetching or parsing is logged and turned
                // into a null result.
                results[0].decorator = new Decorator(Net.getJSON(results[0].decoratorUri));
                return results[0];
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SearchResults.RemoteSearchResult result) {
            DecoratorView.this.onDownloadComplete(result);
        }
    }

    /**
     * Cancels any task still held before replacing it, so only one download is tracked at a time;
     * passing null just clears the field.
     */
    private void setDownloadTask(DownloadTask task) {
        // cancel task if necessary
        if (downloadTask != null)
            downloadTask.cancel(true);
        downloadTask = task;
    }

    public void setResult(SearchResults.RemoteSearchResult result) {
        if (result.decorator != null) {
            setDecorator(result.decorator);
        }
        else if (result.decoratorUri != null) {
            downloadDecorator(result);
        }
        else {
            setDecorator(null);
            // GONE, unlike the INVISIBLE set by setDecorator(null), also gives up the badge's
            // space in the layout.
            setVisibility(View.GONE);
        }
    }
	
	/* Displaying Result Decorators */

    private static final ColorStateList plainTextColor = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            },
            new int[]{
                    Color.BLACK,
                    Color.LTGRAY
            }
    );

    private void setDecorator(Decorator decorator) {
        if (decorator != null) {
            setTextColor(Color.WHITE);
            // Types 1 to 5 each pick a badge background with white text. Any other type drops the
            // background and uses black text when pressed and light grey otherwise, with 1 dp of
            // vertical padding.
            if (decorator.type == 1) {
                setBackgroundResource(R.drawable.mr_badge_normal);
            } else if (decorator.type == 2) {
                setBackgroundResource(R.drawable.mr_badge_good);
            } else if (decorator.type == 3) {
                setBackgroundResource(R.drawable.mr_badge_bad);
            } else if (decorator.type == 4) {
                setBackgroundResource(R.drawable.mr_badge_promo);
            } else if (decorator.type == 5) {
                setBackgroundResource(R.drawable.mr_badge_featured);
            } else {
                setViewBackground(null);
                setTextColor(plainTextColor);
                setPadding(0, (int) (1 * Dev.DENSITY), 0, (int) (1 * Dev.DENSITY));
            }
            setText(decorator.text);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    private void downloadDecorator(SearchResults.RemoteSearchResult result) {
        setDecorator(null);
    }

    protected void onDownloadComplete(SearchResults.RemoteSearchResult result) {
        setDecorator(result != null ? result.decorator : null);
        setDownloadTask(null);
    }
}
