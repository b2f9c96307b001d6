/*
 * Lets the user choose a starting placemark for directions to a destination set passed in the
 * intent. onCreate picks one of two modes. In search mode it hands the destination set and type to
 * the system search UI, aimed at SearchActivityPlacemarkOnly, and shows help text built from the
 * app's examples. In landmark mode it lists pinned placemarks from local user data, then the
 * remaining landmarks; tapping a row opens DirectionsActivity from that placemark. A
 * "meridian.AppClosed" broadcast finishes the activity; its receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package meridian.activity;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import meridian.layout.FindLocationLayout;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.LocalServer;
import meridian.model.Placemark;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.ViewServer;
import meridian.view.HeaderView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindLocationActivity extends ListActivity {

	/**
	 * getView compares against this by reference, so only this exact instance gets the
	 * current-location color, not an equal copy.
	 */
	private static Placemark CurrentLocationPlacemark;

	private FindLocationLayout layout;
	private HeaderView header;
	private TextView helpText;

	/**
	 * Backing list of the adapter and the source for onListItemClick, so list positions equal
	 * indices here: pinned placemarks first, then landmarks. It is only filled in landmark mode.
	 */
	private List<Placemark> objects;
	private List<Placemark> landmarks;
	private List<Placemark> pinnedPlacemarks;

	/**
	 * Read from the intent extras written by createIntent and passed on unchanged, either in the
	 * search bundle or to DirectionsActivity.
	 */
	private List<Placemark> destinationSet;
	private String destinationType;

	/**
	 * Used only in SDK mode, where directions are started for a result and matched again in
	 * onActivityResult.
	 */
	private static final int DIRECTIONS_REQUEST_CODE = 290983460;

	/**
	 * Static, but reloaded from resources on every onCreate, so it follows the current locale.
	 */
	private static String SEARCH_HELP_TEXT;

	/**
	 * The pressed state takes the first color. The empty state set that follows matches every
	 * other state, so that second entry is the normal color.
	 */
	private static final ColorStateList currentLocationColor = new ColorStateList( new int[][] { new int[] {android.R.attr.state_pressed}, new int[] {} }, new int[] {
		0xff000000,
		0xff97acf9
	} );
	private static final ColorStateList pinnedPlacemarkColor = new ColorStateList( new int[][] { new int[] {android.R.attr.state_pressed}, new int[] {} }, new int[] {
			0xff000000,
			0xffb78ada
	} );
	private static final ColorStateList landmarkColor = new ColorStateList( new int[][] { new int[] {android.R.attr.state_pressed}, new int[] {} }, new int[] {
		0xff000000,
		0xffffffff
	} );

	/**
	 * The list is cast to Serializable, so a List implementation that is not Serializable fails
	 * here with ClassCastException. onCreate reads both extras back under the same keys.
	 */
	public static Intent createIntent(App app, List<Placemark> toList, String toType) {
		return new Intent(app.getContext(), FindLocationActivity.class)
		.putExtra("meridian.ToNearestPlacemark", (Serializable) toList)
		.putExtra("meridian.ToNearestOfType", toType);
	}

	/**
	 * Finishes this screen whenever the app broadcasts that it is closing.
	 */
	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so any finish that onActivityResult does not override reports
		// RESULT_OK, including search cancel and the app-closed broadcast.
		setResult(RESULT_OK);
		super.onCreate(savedInstanceState);

		if( Dev.DEBUG ) ViewServer.get(this).addWindow(this);

		layout = new FindLocationLayout(this);
		setContentView(layout);

		header = layout.getHeader();
		header.setTint( App.getCurrent() );
		header.setTitle( getString(R.string.mr_find_location_start_from) );

		SEARCH_HELP_TEXT = getString(R.string.mr_find_location_search_help);

		List<String> examples = App.getCurrent().searchExamples;
		landmarks = App.getCurrent().getLandmarks();
		// Search mode wins if there is any example or no landmark. For example, 0 examples and 3
		// landmarks give the landmark list, while 2 examples and 3 landmarks give search.
		if ( examples.size() > 0 || landmarks.size() < 1 ) {
			Log.d("TESTING", "In Search Mode!");
			AnalyticsHelper.trackPage(String.format("/%s/location_select", App.getCurrent().info.trackingPrefix()));

			SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				Bundle b = new Bundle();
				// In search mode the destination extras are only read when the search service is
				// available.
				destinationSet = (List<Placemark>)getIntent().getSerializableExtra("meridian.ToNearestPlacemark");
				destinationType = (String)getIntent().getSerializableExtra("meridian.ToNearestOfType");
				System.out.println("putting " +destinationType);
				b.putSerializable("destinationSet", (Serializable) destinationSet);
				b.putSerializable("destinationType", destinationType);
				ComponentName cn = new ComponentName(this, SearchActivityPlacemarkOnly.class);
				// The bundle travels as the search's app data, and the component name chooses
				// which searchable activity receives the query.
				searchManager.startSearch(null, false, cn, b, false);
				// Cancelling the search leaves nothing to show here, so the activity closes with
				// RESULT_OK.
				searchManager.setOnCancelListener( new SearchManager.OnCancelListener() {
					public void onCancel() {
						finish();
					}
				});
			} else {
				Log.d("TESTING", "Failed to get search service");
			}
			// Each example is trimmed and quoted. For examples " Cafe " and "Lobby" the text ends
			// with the examples prefix followed by "Cafe" "Lobby", each in quotes.
			StringBuilder builder = new StringBuilder( FindLocationActivity.SEARCH_HELP_TEXT);
			builder.append( getString(R.string.mr_find_examples_prefix) );
			for (String item : examples)
				builder.append(" \"" + item.trim() + "\"");
			helpText = layout.getSearchHelp();
			helpText.setText( builder.toString() );
			helpText.setVisibility( View.VISIBLE );
		} else {
			Log.d("TESTING", "In Landmark Mode!");
			AnalyticsHelper.trackPage(String.format("/%s/location_select", App.getCurrent().info.trackingPrefix()));

			objects = new ArrayList<Placemark>();
			pinnedPlacemarks = new ArrayList<Placemark>();

			// Any exception while reading user data is only printed, so the screen still opens
			// with whatever the lists hold.
			try {
				JSONObject userData = LocalServer.getInstance().getUserData(null);
				JSONArray pinnedPlacemarksData = userData.optJSONArray("pinned_placemarks");
				if (pinnedPlacemarksData != null) {
					for (JSONObject placemarkData : Json.objects(pinnedPlacemarksData))
						pinnedPlacemarks.add(new Placemark(placemarkData));
				}
				objects.addAll(pinnedPlacemarks);
			} catch (Exception e) {
				e.printStackTrace();
			}

			destinationSet = (List<Placemark>)getIntent().getSerializableExtra("meridian.ToNearestPlacemark");
			destinationType = (String)getIntent().getSerializableExtra("meridian.ToNearestOfType");

			// Uses Placemark equality, so a landmark that is also pinned appears once, in the
			// pinned section at the top.
			landmarks.removeAll(pinnedPlacemarks);
			objects.addAll(landmarks);
			setListAdapter(new FindLocationAdapter(this));
		}

		// Registered in both modes, which matches the unconditional unregister in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		registerReceiver(appClosedReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( Dev.DEBUG ) ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( Dev.DEBUG ) ViewServer.get(this).removeWindow(this);
		unregisterReceiver(appClosedReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Any configuration change locks the screen back to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes objects directly because the adapter is backed by the same list.
		Placemark placemark = objects.get(position);

		AnalyticsHelper.trackPage(String.format("/%s/location_select/landmark/%s", App.getCurrent().info.trackingPrefix(), placemark.name));
		// In SDK mode directions are started for a result so that a cancel can be passed back
		// through this activity.
		if( !App.getCurrent().info.isSDK )
			startActivity(DirectionsActivity.createIntent(App.getCurrent(), placemark, destinationSet, destinationType));
		else {
			this.startActivityForResult(DirectionsActivity.createIntent(App.getCurrent(), placemark, destinationSet, destinationType), DIRECTIONS_REQUEST_CODE);
		}
	}

	/**
	 * Renders objects with the platform single-line item layout, inflating a row only when there
	 * is no recycled view.
	 */
	private class FindLocationAdapter extends ArrayAdapter<Placemark> {
		public FindLocationAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

			Placemark placemark = objects.get(position);

			TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
			text1.setText(placemark.name);
			// The color is checked in order: the current-location instance, then membership in the
			// pinned list by equality, then the landmark default.
			if (placemark == CurrentLocationPlacemark)
				text1.setTextColor( currentLocationColor );
			else if (pinnedPlacemarks.contains(placemark))
				text1.setTextColor( pinnedPlacemarkColor );
			else
				text1.setTextColor( landmarkColor );

			return convertView;
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only the low 16 bits of both codes are compared, so a request code that comes back cut
		// to 16 bits still matches.
		if( App.getCurrent().info.isSDK && (0xFFFF&requestCode) == (0xFFFF&DIRECTIONS_REQUEST_CODE) ) {
			// Only a cancel that carries data is forwarded to this activity's caller. Any other
			// result leaves this screen open.
			if( resultCode == RESULT_CANCELED  && data != null ) {
				this.setResult(RESULT_CANCELED, data);
				finish();
			}
		}
	}

}
