/*
 * Hosts a MapFragment that fills the content area and opens the map named by an optional id in the
 * intent. createIntent stores the id under the key that onCreate reads back and copies into the
 * fragment's arguments; after a restore, the fragment already in the fragment manager is reused.
 * In debug builds the window is registered with ViewServer while the activity lives, and a back
 * press goes to the fragment first.
 */
package meridian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import meridian.model.App;
import meridian.model.MapInfo;
import meridian.util.Dev;
import meridian.util.ViewServer;

public class MapActivity extends FragmentActivity {
    private MapFragment mapFragment;

    public static Intent createIntent(App app) {
        return createIntent(app, null);
    }
    
    /**
     * Returns null when mapId is given but app.maps has no such map; with no id, the intent opens
     * the activity without a map key.
     */
    public static Intent createIntent(App app, String mapId) {
        Intent intent =  new Intent(app.getContext(), MapActivity.class);
        if (mapId != null) {
            MapInfo mapInfo = app.maps.get(mapId);
            if (mapInfo != null) {
                intent.putExtra("meridian.activity.MapFragment.mapkey", mapId);
            } else {
                intent = null;
            }
        }
        return intent;
    }
    
    @Override
    public boolean onSearchRequested() {
        // The default search request is made, and its result returned, only when
        // handleSearchRequest returns true; otherwise false is returned.
        boolean pressed = SearchActivity.handleSearchRequest(this);
        if (pressed) {
            pressed = super.onSearchRequested();
        }

        return pressed;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }
	    
	    // On recreation the fragment manager has already restored the earlier fragment, so adding
	    // another here would put a second fragment in the container.
	    if (savedInstanceState == null) {
            mapFragment = new MapFragment();
            
            Intent intent = getIntent();
            if (intent != null) {
                String mapId = intent.getStringExtra("meridian.activity.MapFragment.mapkey");
                if (mapId != null) {
                    Bundle b = new Bundle();
                    b.putString("meridian.activity.MapFragment.mapkey", mapId);
                    mapFragment.setArguments(b);
                }
            }
            
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
        } else {
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Dev.DEBUG) {
            ViewServer.get(this).removeWindow(this);
        }
    }
    
    @Override
	protected void onResume() {
	    super.onResume();
	    if (Dev.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }
	}
	
    /**
     * A true result from handleBackButton means the fragment used the press; otherwise the
     * activity's default back handling runs.
     */
    public void onBackPressed() {
        // mapFragment is not set when no fragment was restored from saved state
        if (mapFragment == null || !mapFragment.handleBackButton(this)) {
        	super.onBackPressed();
        }
    }
}
