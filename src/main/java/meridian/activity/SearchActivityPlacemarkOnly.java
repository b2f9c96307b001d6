package meridian.activity;

import android.content.Intent;

/**
 * The start-point search of FindLocationActivity (xml/placemark_search): placemark names only. The
 * picked placemark goes to directions as DirectionsFragment reads it: ACTION_VIEW with the data
 * placemarks/directions?to=<start id> and the search's app_data {destinationSet, destinationType}.
 */
public class SearchActivityPlacemarkOnly extends SearchActivity {

	@Override
	protected boolean placemarksOnly() {
		return true;
	}

	@Override
	protected Intent intentFor(Intent intent) {
		// Copies the intent with its data and extras and sends it to DirectionsActivity. Without
		// data, nothing opens.
		return intent.getData() != null ? new Intent(intent).setClass(this, DirectionsActivity.class) : null;
	}
}
