/*
 * Lists the current app's facilities and, through the nested FacilityActivity, each facility's
 * types and placemarks, from which directions are started. FacilitiesFragment reads
 * App.getCurrent().facilities in onCreate and rebuilds its adapter whenever a local
 * meridian.AppLoaded broadcast arrives; tapping a row starts FacilityActivity with that facility
 * put into the intent. FacilityActivity flattens the facility into one list of types followed by
 * placemarks, fetches placemarks on a background task while it has none, and starts a directions
 * intent for the tapped row. Both classes register a receiver on create and unregister it on
 * destroy.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meridian.lib.R;
import meridian.model.App;
import meridian.model.Facility;
import meridian.model.ListInfo;
import meridian.model.ListItemDataSource;
import meridian.model.Placemark;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.ViewServer;
import meridian.view.HeaderView;
import meridian.view.ListItemView;

public class FacilitiesFragment extends ListFragment implements BackHandler {

    /**
     * Shared by the adapter and onListItemClick, so list positions index this list;
     * appLoadedReceiver replaces it as a whole.
     */
    List<Facility> facilities;

    /**
     * Returns true only when SearchActivity.handleSearchRequest allows the search and the host
     * activity's own onSearchRequested also returns true.
     */
    public boolean onSearchRequested() {
        boolean result = false;
        if (SearchActivity.handleSearchRequest(this)) {
            result = getActivity().onSearchRequested();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facilities = App.getCurrent().facilities;

        setListAdapter(new FacilitiesAdapter(getActivity()));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppLoaded");
        // Registered with LocalBroadcastManager, so only in-process meridian.AppLoaded broadcasts
        // reach it; onDestroy unregisters it through the same manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appLoadedReceiver, intentFilter);
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(App.getCurrent().theme.getPageTexture());
        } else {
            view.setBackground(App.getCurrent().theme.getPageTexture());
        }
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appLoadedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean handleBackButton(Object invalid) {
        // Only a WantsBackButton argument is handled: it is told about the press and true is
        // returned; any other object, including null, yields false.
        if (invalid instanceof WantsBackButton) {
            ((WantsBackButton)invalid).backButtonPressedInChild();
            return true;
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into facilities because the adapter was built from the same
        // list.
        Facility facility = facilities.get(position);
        startActivity(FacilityActivity.createIntent(getActivity(), facility));
    }

    private class FacilitiesAdapter extends ArrayAdapter<Facility> {

        public FacilitiesAdapter(Context context) {
            // The adapter keeps the list it was given, so appLoadedReceiver creates a new adapter
            // whenever it swaps the field.
            super(context, 0, 0, facilities);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ListItemView is made only when no row is offered for reuse; prepareForReuse
            // then runs on every row, new or recycled, before setItem fills it.
            if (convertView == null) {
                convertView = new ListItemView(getContext());
            }
            ((ListItemView)convertView).prepareForReuse();
            ((ListItemView)convertView).setItem(facilities.get(position));
            return (convertView);
        }
    }


    /**
     * Shows one facility's types and placemarks as a single list read from the FACILITY extra, and
     * starts directions for the row the user taps.
     */
    public static class FacilityActivity extends ListActivity {

        public static final String FACILITY = "meridian.Facility";

        private Facility facility;
        private List<ListItemDataSource> facilityItems;

        private HeaderView header;

        public static Intent createIntent(Context context, Facility facility) {
            return new Intent(context, FacilityActivity.class)
                    .putExtra(FACILITY, facility);
        }

        @Override
        public boolean onSearchRequested() {
            boolean result = false;
            // Hands the request to the platform search only when
            // SearchActivity.handleSearchRequest approves; otherwise it is reported as not
            // handled.
            if (SearchActivity.handleSearchRequest(this)) {
                result = super.onSearchRequested();
            }
            return result;
        }

        /**
         * Takes a View, the signature an android:onClick handler needs; the target is ignored.
         */
        public void searchClick(View target) {
            onSearchRequested();
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Dev.DEBUG) {
                ViewServer.get(this).addWindow(this);
            }
            setContentView(R.layout.mr_facility);

            ViewGroup layout = (ViewGroup) findViewById(R.id.mr_layout);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(App.getCurrent().theme.getPageTexture());
            } else {
                layout.setBackground(App.getCurrent().theme.getPageTexture());
            }
            ListView listView = getListView();
            listView.setDividerHeight(0);

            header = (HeaderView) findViewById(R.id.mr_header);
            header.setTint(App.getCurrent());

            // The facility's placemarks may be empty here; onResume then fetches them.
            facility = (Facility) getIntent().getSerializableExtra(FACILITY);
            // Types come before placemarks, so with 2 types and 3 placemarks, list position 3 is
            // the second placemark; placemarksRequestComplete rebuilds the list in the same order.
            facilityItems = new ArrayList<ListItemDataSource>();
            facilityItems.addAll(facility.types);
            facilityItems.addAll(facility.placemarks);

            // The tracked page path joins the app's tracking prefix and the facility name as
            // given, with no encoding.
            AnalyticsHelper.trackPage(String.format("/%s/facilities/to/%s", App.getCurrent().info.trackingPrefix(), facility.name));
            header.setTitle(facility.name);

            setListAdapter(new FacilityItemsAdapter(this));

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("meridian.AppClosed");
            registerReceiver(appClosedReceiver, intentFilter);
        }

        private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        @Override
        protected void onResume() {
            super.onResume();
            // Each resume with no placemarks starts a new fetch, so a failed request or an empty
            // result is tried again on the next resume.
            if (facility.placemarks.size() == 0) {
                getPlacemarksTask = new GetPlacemarksTask();
                getPlacemarksTask.execute();
            }
            if (Dev.DEBUG) {
                ViewServer.get(this).setFocusedWindow(this);
            }
        }

        @Override
        protected void onDestroy() {
            // Unregisters before super.onDestroy, pairing with the registration in onCreate.
            unregisterReceiver(appClosedReceiver);
            super.onDestroy();
            if (Dev.DEBUG) {
                ViewServer.get(this).removeWindow(this);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Once this callback runs, the activity is locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            // Rows are dispatched by runtime class: a Facility row starts directions built from
            // its type, a Placemark row starts directions to that placemark, and any other item
            // does nothing.
            Object selected = facilityItems.get(position);
            if (selected instanceof Facility) {
                Facility facility = (Facility) selected;
                startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), facility.type));
            }
            else if (selected instanceof Placemark) {
                startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), (Placemark) selected));
            }
        }


        private class FacilityItemsAdapter extends ArrayAdapter<ListItemDataSource> {

            public FacilityItemsAdapter(Context context) {
                super(context, 0, 0, facilityItems);
            }

            @SuppressWarnings("deprecation")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new ListItemView(getContext());
                }
                ((ListItemView) convertView).prepareForReuse();
                ((ListItemView) convertView).setItem(facilityItems.get(position));
                ((ListItemView) convertView).disclosureStyle = ListInfo.DisclosureStyle.DIRECTIONS;
                return (convertView);
            }
        }

        private GetPlacemarksTask getPlacemarksTask;

        /**
         * Runs on the main thread from onPostExecute. The facility's placemarks are replaced by
         * the result sorted by name, then facilityItems is cleared and refilled in place, so the
         * adapter, which holds that same list, shows the new rows once notified.
         */
        private void placemarksRequestComplete(List<Placemark> placemarks) {
            getPlacemarksTask = null;
            facility.placemarks.clear();
            Collections.sort(placemarks, Placemark.COMPARE_BY_NAME);
            facility.placemarks.addAll(placemarks);

            facilityItems.clear();
            facilityItems.addAll(facility.types);
            facilityItems.addAll(facility.placemarks);

            ((ArrayAdapter<?>)getListAdapter()).notifyDataSetChanged();
        }

        /**
         * Only drops the task reference; the list stays as it was, and because placemarks remain
         * empty the next onResume fetches again.
         */
        private void placemarksRequestFailed() {
            getPlacemarksTask = null;
        }

        private class GetPlacemarksTask extends AsyncTask<Void, Void, List<Placemark>> {

            @Override
            protected List<Placemark> doInBackground(Void... params) {
                // Runs off the main thread with the facility name URI-encoded as the category; a
                // null result is treated as failure in onPostExecute.
                return Placemark.getPlacemarksForFacilityCategory(Uri.encode(facility.name));
            }

            @Override
            protected void onPostExecute(List<Placemark> placemarks) {
                if (placemarks != null) {
                    placemarksRequestComplete(placemarks);
                } else {
                    placemarksRequestFailed();
                }
            }
        }
    }


    /**
     * Replaces the field and the adapter together, so positions in onListItemClick keep matching
     * the rows on screen.
     */
    private BroadcastReceiver appLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            facilities = App.getCurrent().facilities;
            setListAdapter(new FacilitiesAdapter(getActivity()));
        }
    };

}
