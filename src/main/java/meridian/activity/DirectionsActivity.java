/*
 * Hosts a DirectionsFragment in the activity's content area and acts as its listener, turning the
 * fragment's callbacks into the activity's result. onCreate presets RESULT_OK, so leaving through
 * the back button or the destination button reports success, while a routing failure replaces it
 * with RESULT_CANCELED plus an error string before finishing. A global meridian.AppClosed
 * broadcast also finishes the activity; its receiver is registered in onCreate and unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import java.io.Serializable;
import java.util.List;

import meridian.MeridianSDKDirectionsFragmentListener;
import meridian.MeridianSDKMap;
import meridian.MeridianSDKOverlayLayoutParams;
import meridian.MeridianSDKPlacemark;
import meridian.model.App;
import meridian.model.Placemark;
import meridian.util.Dev;
import meridian.util.ViewServer;

public class DirectionsActivity extends FragmentActivity implements MeridianSDKDirectionsFragmentListener {

    public static final String FROM_PLACEMARK = "meridian.FromPlacemark";
    public static final String TO_NEAREST_PLACEMARK = "meridian.ToNearestPlacemark";
    public static final String TO_NEAREST_OF_TYPE = "meridian.ToNearestOfType";


    private DirectionsFragment fragment;

    /**
     * Packs the start placemark, the candidate destinations and the nearest-type string under the
     * three keys above. The list is cast to Serializable, so the list passed in must implement it
     * or the cast throws ClassCastException.
     */
    public static Intent createIntent(App app, Placemark from, List<Placemark> to, String nearest) {
        return new Intent(app.getContext(), DirectionsActivity.class)
                .putExtra(FROM_PLACEMARK,from)
                .putExtra(TO_NEAREST_PLACEMARK, (Serializable) to)
                .putExtra(TO_NEAREST_OF_TYPE, nearest);
    }

    /**
     * Forwards the search key to the fragment when one exists and always reports the request as
     * handled; the superclass search is never invoked.
     */
    @Override
    public boolean onSearchRequested() {
        if (fragment != null) {
            fragment.onSearchRequested();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result for every exit; only errorFindingDirections replaces it with
        // RESULT_CANCELED.
        setResult(RESULT_OK);

        if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }

        // After recreation the framework restores the old fragment, so reuse it and only build
        // and add a new one when none is found.
        if (savedInstanceState != null) {
            fragment = (DirectionsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        if (savedInstanceState == null || fragment == null) {
            fragment = new DirectionsFragment();
            getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, fragment).commit();

        }

        // Runs after both branches, so the listener is attached to the restored fragment as well
        // as to a newly added one.
        fragment.setListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppClosed");
        registerReceiver(appClosedReceiver, intentFilter);
    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (Dev.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Dev.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (Dev.DEBUG) {
            ViewServer.get(this).removeWindow(this);
        }
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(appClosedReceiver);
    }


    // Listener methods

    @Override
    public void onAccessiblePathsChanged(boolean newValue) {
        
    }

    @Override
    public void onDestinationButtonClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onStepChanged(int index) {
        
    }

    @Override
    public void onPlacemarkTapped(MeridianSDKPlacemark placemark) {
        
    }

    @Override
    public void onMapTapped(PointF position) {
        
    }

    @Override
    public void onMapChanged(MeridianSDKMap newMap) {
        
    }

    @Override
    public void onMapMatrixChanged(Matrix mapMatrix) {

    }

    /**
     * Reads the accessible-paths flag from the Directions preferences, false when never stored,
     * only to label the message; the message goes to the log and into the result under
     * meridian.activity.string_result_error, and the activity finishes with RESULT_CANCELED.
     */
    @Override
    public void errorFindingDirections() {

        Intent i = new Intent();
        SharedPreferences prefs = getSharedPreferences("Directions", 0);
        boolean mode = prefs.getBoolean("UseAccessiblePaths", false);
        String error = String.format("Failed to find route (mode=%s)", mode ? "accesible" : "not-accessible");

        i.putExtra("meridian.activity.string_result_error", error);
        Log.w("MeridianSDK", error);
        this.setResult(RESULT_CANCELED, i);
        finish();

    }

    /**
     * Returning the passed view unchanged selects the fragment's default overlay, as the listener
     * contract describes.
     */
    @Override
    public View overlayForPlacemark(MeridianSDKPlacemark placemark, View view, MeridianSDKOverlayLayoutParams layoutOptions) {
        return view;
    }
}
