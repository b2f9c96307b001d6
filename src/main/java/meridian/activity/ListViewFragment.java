/*
 * Shows a list of sections and items, either fetched from a URL on a background task or parsed
 * from list JSON in the host intent, and opens the tapped row in a new activity. pushIntent picks
 * the source, and loadList runs GetListTask, whose result comes back on the UI thread through
 * listRequestComplete or listRequestFailed. Both paths end in setList or in a rescheduled refresh.
 * setList flattens the list into listParts, the same ArrayList the adapter reads, so every change
 * to it is followed by notifyDataSetChanged. Flight lists poll their URL through refreshHandler,
 * and calendar and flight rows format ISO timestamps taken from item attributes.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import meridian.layout.ListLayout;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListInfo.Style;
import meridian.model.ListItem;
import meridian.model.ListItemDataSource;
import meridian.model.ListSection;
import meridian.view.HeaderView;
import meridian.view.ListItemView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ListViewFragment extends Fragment {

    /**
     * Intent extra keys read by pushIntent and onCreateView: the list as a JSON string, a section
     * index into it, a URL to fetch, and the header title.
     */
    public static final String LIST_KEY = "meridian.ListInfo";
    public static final String LIST_SECTION_INDEX_KEY = "meridian.ListSection";
    public static final String LIST_URL_KEY = "meridian.ListUrl";
    public static final String LIST_TITLE_KEY = "meridian.ListTitle";

    /**
     * Minimum imageCompletion fraction at which cells draw thumbnails; a list at 0.85 shows none,
     * one at 0.9 shows them.
     */
    public static final double IMAGE_QUOTA = 0.9;

    /**
     * Called after each successful fetch, once setList has already shown the result.
     */
    public interface ListViewDelegate {
        public void listLoaded(final ListInfo list, String listURL);
    }
    /**
     * Delay between flight list refreshes: 30 seconds in milliseconds.
     */
    private static final long REFRESH_MILLIS = 30*1000;
    private ListLayout layout;
    /**
     * Non-null while a fetch is running; onCreateView checks it to show the spinner for a fetch
     * that began before the layout existed.
     */
    private GetListTask getListTask;
    private String listURL;
    private ListAdapter listAdapter;
    private ListInfo list;
    private ListViewDelegate delegate;
    /**
     * Display rows in order, ListSection and ListItem objects; the adapter wraps this same list,
     * so it is cleared and refilled in place, never replaced.
     */
    private List<ListItemDataSource> listParts = new ArrayList<ListItemDataSource>();
    /**
     * Static, so each format is built once and shared by every instance; both are used only from
     * getView on the UI thread.
     */
    private static DateFormat isoFormat, headerFormat;
    /**
     * Created by setList for flight lists and null until then, which is why the removals check it
     * first.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new ListLayout(getActivity());

        // Only ListViewActivity supplies an intent with a title; in any other host the header is
        // hidden.
        if (getActivity() instanceof ListViewActivity) {
            layout.getHeader().setTitle(getDefaultIntent().getStringExtra(LIST_TITLE_KEY));
            layout.getHeader().setTint(App.getCurrent());
        } else {
            layout.getHeader().setVisibility(View.GONE);
        }

        listAdapter = new ListAdapter(getActivity());
        layout.getListView().setAdapter(listAdapter);
        layout.getListView().setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Guards against a detached fragment, since the intent builders need the activity
                // as context, and against a position outside listParts.
                if (getActivity() != null && position >= 0 && listParts.size() > position) {
                    ListItemDataSource item = (ListItemDataSource) listParts.get(position);
                    Intent i = null;
                    // Exact class comparison, so a subclass of ListItem or ListSection opens
                    // nothing.
                    if (item.getClass().equals(ListItem.class)) {
                        i = IntentBuilder.createIntentForListItem(getActivity(), (ListItem)item);
                    } else if (item.getClass().equals(ListSection.class)) {
                        // For a section row its index in list.sections is passed as the section
                        // index, since listParts may also hold items.
                        i = ListViewActivity.createIntent(getActivity(), list, list.sections.indexOf(item));
                    }
                    // Rows of any other ListItemDataSource type leave i null, and the click does
                    // nothing.
                    if (i != null) {
                        startActivity(i);
                    }
                }
            }
        });
        // A fetch started from onCreate runs before the layout exists, so loadList could not show
        // the spinner; it is shown here instead.
        if (getListTask != null) {
            LoadingView.showInView(layout.getFrame(), App.getCurrent().theme.isDark() ? LoadingView.WHITE : LoadingView.GRAY);
        }
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads only when a URL is known, so a list built from intent JSON is never refetched.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (listURL != null) {
                    loadList();
                }
            }
        };

        // Outside ListViewActivity the default intent is null, so nothing loads until pushIntent
        // or setList is called.
        pushIntent(getDefaultIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued poll so the runnable cannot fetch for a destroyed fragment;
        // cancelLoading then stops a running fetch.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        cancelLoading();
    }

    protected Intent getDefaultIntent() {
        return (getActivity() instanceof ListViewActivity  ?  getActivity().getIntent()  :  null);
    }

    /**
     * A URL takes precedence over list JSON; a null intent changes nothing.
     */
    public void pushIntent(Intent intent) {
        if (intent != null) {
            final String listString = intent.getStringExtra(LIST_KEY);
            // Overwritten even when the extra is absent, so a JSON-only intent also stops
            // refreshRunnable from fetching.
            this.listURL = intent.getStringExtra(LIST_URL_KEY);
            int sectionIndex = intent.getIntExtra(LIST_SECTION_INDEX_KEY, -1);
            if (listURL != null) {
                loadList();
            } else if (listString != null) {
                try {
                    JSONObject listJSON = new JSONObject(listString);
                    ListInfo list = new ListInfo(listJSON);
                    // Only the section chosen by a non-negative index is shown, as its own list
                    // with no URL; the default of -1 leaves the parsed list unshown.
                    if (sectionIndex >= 0) {
                        ListInfo sublist = list.sublistForSectionIndex(sectionIndex);
                        this.setList(sublist, null);
                    } 
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the current rows stay as they are.
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void loadList() {
        // The spinner appears only over an empty list, so a poll of a flight list already on
        // screen refreshes without it.
        if (layout != null && listParts.size() < 1) {
            LoadingView.showInView(layout.getFrame(), App.getCurrent().theme.isDark() ? LoadingView.WHITE : LoadingView.GRAY);
        }
        // The URL goes into the task, which hands it back to listRequestComplete with the result.
        getListTask = new GetListTask();
        getListTask.execute(new String[] {listURL});
    }

    void setDelegate(ListViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * newList must not be null, because its paged flag and sections are read at once; the queued
     * refresh is removed first so at most one is pending.
     */
    public void setList(ListInfo newList, String newListURL) {
        this.list = newList;
        this.listURL = newListURL;
        this.listParts.clear();
        
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        
        // Paged lists show only their sections, each as a cell that opens it. Other lists are
        // flattened, with header rows only when there is more than one section: sections of 3 and
        // 2 items give 7 rows, while one section of 3 items gives 3.
        if (list.paged) {
            listParts.addAll(list.sections);
        } else {
            for (ListSection section : list.sections) {
                if (list.sections.size() > 1) {
                    listParts.add(section);
                }
                for (ListItem item : section.items) {
                    listParts.add(item);
                }
            }
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        // Only flight lists poll. Each completed load calls setList again, which reschedules, and
        // a failed one reschedules in listRequestFailed, so refreshes repeat every 30 seconds until
        // a non-flight list replaces it.
        if (list.getStyle().equals(Style.FLIGHTS)) {
            // A new Handler bound to the calling UI thread replaces the old one, whose callbacks
            // were removed above.
            refreshHandler = new Handler();
            refreshHandler.postDelayed(refreshRunnable, REFRESH_MILLIS);
        }
    }

    public int getScrollPosition() {
        // Returns 0 before the view is created.
        return layout != null ? layout.getListView().getFirstVisiblePosition() : 0;
    }

    public void setScrollPosition(int pos) {
        // Requires onCreateView to have run, since layout is used without a check.
        layout.getListView().setSelectionFromTop(pos, 0);
    }

    /**
     * Empties the rows but keeps list and listURL, so a queued flight refresh still refills them.
     */
    public void clearList() {
        listParts.clear();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    public void cancelLoading() {
        // cancel(true) may interrupt the fetch thread, and a cancelled AsyncTask skips
        // onPostExecute, so neither completion handler runs.
        if (getListTask != null) {
            getListTask.cancel(true);
            // Cleared so a later onCreateView does not show a spinner for a dead task.
            getListTask = null;
        }
        if (layout != null) {
            LoadingView.hideInView(layout.getFrame());
        }
    }

    private void listRequestComplete(ListInfo list, String listURL) {
        LoadingView.hideInView(layout.getFrame());
        getListTask = null;
        // setList runs before the delegate, so listLoaded sees the list already on screen and its
        // next refresh already scheduled.
        setList(list, listURL);
        if (delegate != null) {
            delegate.listLoaded(list, listURL);
        }
    }

    private void listRequestFailed() {
        System.out.println("List request failed");
        LoadingView.hideInView(layout.getFrame());
        getListTask = null;
        // A flight list keeps polling after a failed refresh, as after a completed one.
        if (list != null && list.getStyle().equals(Style.FLIGHTS)) {
            // refreshHandler is set here because a flight list can only reach list through
            // setList, which creates the handler.
            refreshHandler.postDelayed(refreshRunnable, REFRESH_MILLIS);
        }
    }
    
    public HeaderView getHeader() {
        return layout.getHeader();
    }

    /**
     * Returns null for text that does not match, including the empty string that optString gives
     * for a missing attribute.
     */
    private Date eventDateFromString(String dateString) {
        Date eventDate = null;
        if (isoFormat == null) {
            // Z expects a numeric zone offset such as -0500.
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
        try {
            eventDate = isoFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return eventDate;
    }

    private String timeStringForDate(Date date) {
        // A null date yields an empty string; otherwise the time uses the short style of the
        // default locale.
        String eventTime = date == null ? "" : null;
        if (eventTime == null) {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            eventTime = format.format(date);
        }
        return eventTime;
    }

    private String sectionDateString(Date date) {
        // A null date yields an empty string.
        String dateString = date == null ? "" : null;
        if (dateString == null) {
            long milis = date.getTime();
            if (DateUtils.isToday(milis)) {
                dateString = "Today";
            } else if (DateUtils.isToday(milis - 60*60*24*1000L)) {
                dateString = "Tomorrow";
            } else {
                if (headerFormat == null) {
                    // Cached statically, so the locale in effect at first use applies to all later
                    // headers.
                    headerFormat = DateFormat.getDateInstance(DateFormat.LONG);
                }
                dateString = headerFormat.format(date);
            }
        }
        return dateString;
    }

    @SuppressLint("NewApi")
    private class ListSectionHeader extends View {
        /**
         * Passed to the layout params as pixels, not density-independent units.
         */
        private int HEADER_HEIGHT = 46;
        public String title;

        public ListSectionHeader(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, HEADER_HEIGHT));
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable;
            // the NewApi suppression covers this branch.
            if (Build.VERSION.SDK_INT < 16) {
                setBackgroundDrawable(App.getCurrent().theme.getListSectionHeaderImage());
            } else {
                setBackground(App.getCurrent().theme.getListSectionHeaderImage());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (title != null) {
                final Paint titlePaint = App.getCurrent().theme.getListSectionHeaderPaint();
                // Drawn at x 8 and baseline y 32, in pixels, within the 46-pixel row.
                canvas.drawText(title, 8, 32, titlePaint);
            }
        }
    }

    private class GetListTask extends AsyncTask<String, Void, ListInfo> {
        /**
         * Holds the URL so that onPostExecute can pass it on with the result.
         */
        private String listURL;

        @Override
        protected ListInfo doInBackground(String... params) {
            listURL = params[0];
            // Runs off the UI thread; a null result is treated as a failure.
            return ListInfo.getList(listURL);
        }

        @Override
        protected void onPostExecute(ListInfo list) {
            // onPostExecute runs on the UI thread, so the fragment's fields and views can be
            // changed here.
            if (list != null) {
                listRequestComplete(list, listURL);
            } else {
                listRequestFailed();
            }
        }
    }

    private class ListAdapter extends ArrayAdapter<ListItemDataSource> {
        private static final int HEADER = 0;
        private static final int CELL = 1;
        
        public ListAdapter(Context context) {
            // Wraps listParts itself and passes no layout resource, since getView builds every
            // row.
            super(context, 0, 0, listParts);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ListItemDataSource part = (ListItemDataSource)listParts.get(position);
            // In a paged list, sections are tappable rows, so they get the cell view rather than a
            // header.
            return !list.paged && part.getClass().equals(ListSection.class) ? HEADER : CELL;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ListItemDataSource part = (ListItemDataSource)listParts.get(position);
            if (type == HEADER) {
                if (convertView == null) {
                    convertView = new ListSectionHeader(getContext());
                }
                String sectionTitle;
                // Calendar section titles hold ISO timestamps, shown as Today, Tomorrow or a long
                // date; a title that fails to parse shows empty.
                if (list.getStyle().equals(Style.CALENDAR)) {
                    Date date = eventDateFromString(part.getTitle());
                    sectionTitle = sectionDateString(date);
                } else {
                    sectionTitle = part.getTitle();
                }
                ((ListSectionHeader) convertView).title = sectionTitle;
            } else if (type == CELL) {
                if (convertView == null) {
                    convertView = new ListItemView(getContext());
                }
                ((ListItemView)convertView).prepareForReuse();
                ((ListItemView)convertView).setItem(part);
                ((ListItemView)convertView).setStyle(list.getStyle());
                ((ListItemView)convertView).drawThumb = list.imageCompletion >= IMAGE_QUOTA;

                // Calendar cells show the dtstart to dtend times, or only the start when dtend is
                // missing; a timestamp that fails to parse shows as empty.
                if (list.getStyle().equals(Style.CALENDAR)) {
                    if (part.getClass().equals(ListItem.class)) {
                        String startDateString = ((ListItem)part).attributes.optString("dtstart");
                        String endDateString = ((ListItem)part).attributes.optString("dtend");
                        Date startDate = eventDateFromString(startDateString);
                        String startString = timeStringForDate(startDate);
                        // optString gives an empty string for a missing dtend.
                        if (endDateString.length() > 0) {
                            Date endDate = eventDateFromString(endDateString);
                            String endString = timeStringForDate(endDate);
                            ((ListItemView)convertView).subtitle = String.format("%s - %s", startString, endString);
                        } else {
                            ((ListItemView)convertView).subtitle = startString;
                        }
                    }
                } else if (list.getStyle().equals(Style.FLIGHTS)) {
                    // Flight cells show the dtstart time as the right label.
                    if (part.getClass().equals(ListItem.class)) {
                        String startString = ((ListItem)part).attributes.optString("dtstart");
                        Date startDate = eventDateFromString(startString);
                        ((ListItemView)convertView).rightLabel = timeStringForDate(startDate);
                    }
                }
            }
            return convertView;
        }
    }
}
