package meridian.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import meridian.MeridianSDKMap;
import meridian.MeridianSDKMapFragment;
import meridian.MeridianSDKMapFragmentListener;
import meridian.MeridianSDKOverlayLayoutParams;
import meridian.MeridianSDKOverlayManager;
import meridian.api.APIHelper;
import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.model.App;
import meridian.model.MapGroup;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.view.MapButtonsController;
import meridian.view.MapView;
import meridian.view.MapViewListener;
import meridian.view.SVGMapView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A Fragment that represents the Map View.</p>
 * 
 * <p>This class correctly handles when to choose between drawing Image Maps and SVG Maps. You
 * can freely mix and match Image Maps and SVG Maps together in this Fragment and it will correctly
 * handle swapping between them.</p>
 * 
 * <p>To include this Fragment in your app, simply add this to the layout.xml for your activity:</p>
 * 
 * <pre>&lt;fragment
 *      android:id="@+id/map_fragment"
 *      android:layout_width="match_parent"
 *      android:layout_height="match_parent"
 *      class="meridian.activity.MapFragment" /&gt;</pre>
 * 
 * <p>To use this information to set a map, example code for doing so from an onListItemClick
 * (list item = a map representation).</p>
 * 
 * <pre>MeridianSDKMapFragment mapFrag = (MeridianSDKMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment);
 * mapFrag.setMap(info);</pre>
 * 
 */
public class MapFragment extends Fragment implements 
		MeridianSDKMapFragment, 
		MapViewListener, 
		MapButtonsController.OnNavigateListener, 
		MapButtonsController.OnLocateListener, 
		BackHandler, 
		APIHelper.APIResponseListener<List<MapInfo>> {
	
	/**
	 * <p>A bundle key that can be used for supplying the Map ID for the Map you want to open with
	 * this Fragment by default.</p>
	 * 
	 * <p>Important: Use this argument when building Maps using <b>createFragmentBundle</b></p>
	 */
	public static final String MAP_KEY = "meridian.activity.MapFragment.mapkey";
	
	/**
	 * Returns a default bundle instance for use with this fragment.
	 * @param info
	 * @return
	 */
	public static Bundle createFragmentBundle(MapInfo info) {
		// The bundle carries only the map id; onCreate looks it up again in the current App's
		// maps, so an id not loaded there is ignored.
		Bundle b = new Bundle();
		b.putString(MAP_KEY, info.id);
		return b;
	}
	

	
	MapView imageMapView;
	SVGMapView svgMapView;
	ViewAnimator switcher;
	int svgMapViewIndex;
	int imageMapViewIndex;
	Stack<MapInfo> mapStack;
	
    LocationHelper locationHelper;
    
	public boolean onSearchRequested() {

		boolean ret = SearchActivity.handleSearchRequest(this) && getActivity().onSearchRequested();

		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// local app loaded receiver
		IntentFilter appLoadedFilter = new IntentFilter();
		appLoadedFilter.addAction("meridian.AppLoaded");
		// This receiver is unregistered in onDestroy; the two calls must stay paired across the
		// fragment's lifetime.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appLoadedReceiver, appLoadedFilter);
		
	    api = new APIHelper(getActivity());
	    
		mapStack = new Stack<MapInfo>();
		
		// push the default map onto the stack
		for (MapInfo mapInfo : App.getCurrent().maps.values()) {
			// Only the first map marked as default is pushed. If none is marked, the stack stays
			// empty and getMap returns null.
			if (mapInfo.isDefault) {
				pushMap(mapInfo);
				break;
			}
		}
		
		// check for something in our arguments
        Bundle b = getArguments();
        if (b != null) {
        	// yup, there's something in the bundle, but what?
        	String id = b.getString(MAP_KEY);
        	
        	if (id != null) {
        		// get the map info
        		MapInfo info = App.getCurrent().maps.get(id);
        		
        		// if it's valid and we're going to view it
        		if (info != null) {
            		// A map named in the arguments replaces the default map pushed above, so the
            		// stack starts with that map alone.
            		mapStack.clear();
            		pushMap(info);
        		}
        	}
        }
        
        // create our view animator
        switcher = new ViewAnimator(getActivity()) {
        	// The ViewAnimator is subclassed so that asking for the child already shown does
        	// nothing, instead of running the fade out and fade in again on the same view.
        	@Override
        	public final void setDisplayedChild(int whichChild) {
        		// setMap calls setDisplayedChild on every map change, including changes between
        		// two maps of the same kind, so this check keeps those changes from flashing.
        		if (whichChild != getDisplayedChild()){
        			super.setDisplayedChild(whichChild);
        		}
        	};
        };
        
        // don't animate the first view.
        switcher.setAnimateFirstView(false);
        
        // set fade transitions for swapping between the views
        AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(400);
        switcher.setInAnimation(in);
        
        AlphaAnimation out = new AlphaAnimation(1.0f, 0);
        out.setDuration(400);
        switcher.setOutAnimation(out);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// make sure the switcher isn't already attached to a view
        if (switcher != null) {
        	// The switcher is created once in onCreate and outlives view recreation. It must be
        	// detached from any earlier container before being returned, because Android will not
        	// add a view that still has a parent.
        	ViewParent parent = switcher.getParent();
            if ((parent != null) && (parent instanceof ViewGroup)) {
            	((ViewGroup)parent).removeView(switcher);
            }

        }
        
        return switcher;
    }
	
	@Override
	public void onDestroy() {
		// cleanup the map views
		if (svgMapView != null) {
			svgMapView.clean();
			svgMapView = null;
		}
		
		if (imageMapView != null) {
			imageMapView.clean();
			imageMapView = null;
		}
		
		// remove our local app loaded broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appLoadedReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	    // The helper is created once and reused across start and stop. onPause and onStop both
	    // release it.
	    if (locationHelper == null) {
	      locationHelper = new LocationHelper(getActivity());
	    }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	    locationHelper.release();
	}
	
	@Override
	public void onLowMemory() {
		if (svgMapView != null) {
			svgMapView.triggerLowMemory();
		}
		
		super.onLowMemory();
	}
	
	/////////////////
	// PUBLIC API  //
	/////////////////
	
	private MeridianSDKMapFragmentListener listener;
	private boolean allowControls = true; // default true
	private boolean allowTouch = true; // defaults to true
	/**
	 * Integer.MIN_VALUE means no color has been chosen yet; setMap checks for it when it creates a
	 * map view.
	 */
	private int color = Integer.MIN_VALUE;
	
	@Override
	public void setListener(MeridianSDKMapFragmentListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Fragment getFragment() {
		return this;
	}
	
	@Override
	public void setAllowControls(boolean allow) {
		allowControls = allow;
		
		if (svgMapView != null) {
			svgMapView.setAllowControls(allow);
		}
	}
	
	@Override
	public void setAllowTouchInteraction(boolean allow) {
		allowTouch = allow;
		
		if (svgMapView != null) {
			svgMapView.setAllowTouch(allow);
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		
		if (svgMapView != null) {
			svgMapView.setBackgroundColor(color);
		}
		else if (imageMapView != null) {
			imageMapView.setBackgroundColor(color);
		}
		
	}
	
	@Override
	public MeridianSDKOverlayManager getOverlayManager() {
		// Overlays exist only on the SVG view; this returns null until an SVG map has been shown.
		MeridianSDKOverlayManager manager = null;
		
		if (svgMapView != null) {
			manager = svgMapView.getOverlayManager();
		}
		
		return manager;
	}
	
	@Override
	public float getCurrentRotation() {
		// Rotation is read from the SVG view only, and is 0 when no SVG view exists.
		float rotation = 0f;
		
		if (svgMapView != null) {
			rotation = svgMapView.getMapRotation();
		}
		
		return rotation;
	}
	
	@Override
	public void setCurrentRotation(float radiansFromNorth) {
		if (svgMapView != null) {
			svgMapView.setMapRotation(radiansFromNorth);
		}
	}
	
	@Override
	public void zoomTo(RectF rect, float heading, int duration) {
		if (svgMapView != null) {
			svgMapView.zoomTo(rect, heading, duration);
		}
	}
	
	@Override
	public MapInfo getCurrentMap() {
		return getMap();
	}

	@Override
	public void setMap(MeridianSDKMap map) {
		// check the map is valid
		if (map.getId() != null && map.getId().length() > 0) {
			setMap(App.getCurrent().maps.get(map.getId()));
		}
	}
	
	/**
	 * Sets the map the fragment will display.
	 * @param map
	 */
	public void setMap(MapInfo map) {
		setMap(map, false);
	}
	
	/**
	 * Returns the current map the fragment is set to, null if one is not set
	 * @return
	 */
	public MapInfo getMap() {
		// Returns null when the stack is empty.
		return mapStack.size() > 0 ? mapStack.peek() : null;
	}
	
	/**
	 * Sets the map the fragment will display and allows you to control whether the transition
	 * will be animated.
	 * 
	 * @param map
	 * @param animated
	 */
	public void setMap(MapInfo map, boolean animated) {
		// if we have something to display
		if (map != null && getActivity() != null) {
			// check for nested siblings and load if possible
			if (map.hasGroup()) {
				MapGroup mapGroup = App.getCurrent().mapGroups.get(map.groupId);
				
				if (mapGroup == null) {
					// query maps in group
					String call = String.format("maps?id=%s&group_id=%s", 
							App.getCurrent().info.id, 
							map.groupId);
					
					// The group request is sent unless the same one is already active. A duplicate
					// call error is dropped, because a matching request is already on its way.
					if (!api.isActive(call)) {
						try {
							api.asyncCall(call, this);
						} catch (APIHelper.APIDuplicateCallsError e) {
							// do nothing
						}
					}
				}
				
			}
			
			// svg maps are shown in the svg map view, others in the image map view
			if (map.hasSVG()) {
				// create the view
				if (svgMapView == null) {
					svgMapView = new SVGMapView(getActivity(), null);
					printLog("SVG map view created.");
					
					// set the color if we have one
					if (color != Integer.MIN_VALUE) {
						svgMapView.setBackgroundColor(color);
					}
					
					svgMapView.setMapViewListener(this);
					svgMapView.getMapButtonsController().setOnNavigateListener(this);
					svgMapView.getMapButtonsController().setOnLocateListener(this);
					
					svgMapView.setAllowTouch(allowTouch);
					svgMapView.setMapViewListener(this);
					
					// The index is taken before adding, so it equals the new view's position. Each
					// view kind is created only once, so its index stays valid afterwards.
					svgMapViewIndex = switcher.getChildCount();
					switcher.addView(svgMapView, svgMapViewIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// A view made after onResume (the first map was an image map) is started here.
					if (isResumed()) {
						svgMapView.start();
					}
				}
				
				currentMap = map;
				
				// currentMap tracks what the views are showing, and the stack top tracks what
				// should be shown. Pushing only on a mismatch keeps a map that came from the stack
				// from being pushed a second time.
				if (getMap() != currentMap && mapStack != null) {
					pushMap(currentMap);
				}
				
				svgMapView.setAllowControls(allowControls);
				
				printLog("Map Set");
				
				// set the current map
				svgMapView.setMap(map);
				
				if (imageMapView != null && imageMapView.getMapButtonsController() != null) {
					imageMapView.getMapButtonsController().setVisible(false);
				}
				
				// swap the view
				switcher.setDisplayedChild(svgMapViewIndex);
			}
			// normal map setup
			else {
				if (imageMapView == null) {
					imageMapView = new MapView(getActivity(), null);
					// set the color if we have one
					if (color != Integer.MIN_VALUE) {
						imageMapView.setBackgroundColor(color);
					}
					
					imageMapView.setMapViewListener(this);
					imageMapView.getMapButtonsController().setOnNavigateListener(this);
					imageMapView.getMapButtonsController().setOnLocateListener(this);
					
					imageMapViewIndex = switcher.getChildCount();
					switcher.addView(imageMapView, imageMapViewIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				
				// need to inactivate the map buttons if we're going from svg to image so we can still use 
				// the pin controller
				if (svgMapView!= null && svgMapView.getMapButtonsController() != null) {
					// Going from an SVG map to an image map turns the SVG view's buttons off so
					// they do not cover the image view's pin controller.
					svgMapView.setAllowControls(false);
				}
				
				
				imageMapView.getMapButtonsController().setVisible(allowControls);

				currentMap = map;
				
				if (getMap() != currentMap && mapStack != null) {
					pushMap(currentMap);
				}
				
				// swap the view
				switcher.setDisplayedChild(imageMapViewIndex);
				
				imageMapView.setMap(map, animated);
			}
			
			// track it for analytics
			AnalyticsHelper.trackPage(String.format("/%s/maps/%s", App.getCurrent().info.trackingPrefix(), map.name));
			
			// update the controls
			updateLevelControls();
		}
	}
	
	
	 ////////////////////////////////////
	 // Broadcast receivers            //
	 ////////////////////////////////////
	 
	 private BroadcastReceiver appLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			MapInfo info = App.getCurrent().defaultMap();
			
			// show the default map if no map is set yet or the default map is the current one
            if (currentMap == null || currentMap.equals(info)) {
                    setMap(info);
            }
	    }
	 };
	
	 ////////////////////////////////////
	 // API Interfaces                 //
	 ////////////////////////////////////
	
	private APIHelper api;
	private MapInfo currentMap;
	
	@Override
	public List<MapInfo> processAPIResponse(APIHelper.APIResponse response)
			throws APIHelper.APIUnexpectedResultException {
    	// A response that does not parse to a JSON object, or that lacks the expected fields, is
    	// reported as an unexpected result instead of returning partial data.
    	JSONObject json = response.toJSONObject();
    	
    	if (json == null) {
    		throw new APIHelper.APIUnexpectedResultException();
    	}
    	
    	List<MapInfo> maps = null;
		MapGroup mapGroup = null;
		
		try {
			mapGroup = new MapGroup(json);

			maps = new ArrayList<MapInfo>();
			JSONArray jsonMaps = json.getJSONArray("maps");

			for (JSONObject jmap : Json.objects(jsonMaps)) {
				maps.add(new MapInfo(jmap));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new APIHelper.APIUnexpectedResultException();
		}
		
		// The group and its maps are stored in the App before returning, so getMapsWithGroupId can
		// find them when apiResponse refreshes the controls.
		App.getCurrent().addMapGroup(mapGroup);
		App.getCurrent().addMaps(maps);

		return maps;
	}
	
	private static final boolean ALLOW_MAP_FRAGMENT_DEBUG = false;
	private static final String MAP_FRAGMENT_DEBUG_LOG_TAG = "MapFragment";
	private void printLog(String message) {
		
		if(ALLOW_MAP_FRAGMENT_DEBUG) {
			Log.d(MAP_FRAGMENT_DEBUG_LOG_TAG, message);
		}
	}
	
	/**
	 * The cached group response is reused while younger than this age in milliseconds: 1 * 60 *
	 * 1000 = 60000 (one minute) in debug builds, 1000 * 60 * 20 = 1200000 (twenty minutes)
	 * otherwise.
	 */
	private static final long MAX_MAP_GROUP_AGE = Dev.DEBUG ? 1 * 60 * 1000 : 1000 * 60 * 20;
	@Override
	public boolean useCacheResponse(APIHelper.APIResponse response,
			List<MapInfo> processedResponse) {
		
		return response.getAge() < MAX_MAP_GROUP_AGE;
	}

	@Override
	public boolean apiResponse(APIHelper.APIResponse response, List<MapInfo> processedResponse) {
		boolean succeed = response.didSucceed();
		
		if (succeed) {
			// The group's sibling maps are now known, so the navigation buttons can be enabled.
			updateLevelControls();
		}
		else {
			Toast.makeText(getActivity(), "Map group failed to load.", Toast.LENGTH_LONG).show();
		}
		
		return succeed;
	}
	
	 //////////////////////////////////////////
	 // LEVEL CONTROLS
	 //////////////////////////////////////////

	private void updateLevelControls() {
		MapButtonsController controls = getControls();
		MapInfo map = getMap();
		
		if (controls != null) {
			controls.setTitle(map.name);
			
			// set the navigation
			if (map.groupId.length() > 0) {
				List<MapInfo> maps = App.getCurrent().getMapsWithGroupId(map.groupId);
				
				if (maps.size() > 0) {
					int index = maps.indexOf(map);
					
					controls.setNavigateRightEnabled(index < maps.size() - 1);
					controls.setNavigateLeftEnabled(index > 0 ? true : false);
					
					controls.setNavigateButtons(1);
				}
				else {
					controls.setNavigateButtons(0);
				}
			}
			else {
				controls.setNavigateButtons(0);
			}
		}
	}
	
	private void enableControls(boolean enable) {
		// Only image maps get the delayed show and hide here. The SVG view's buttons follow
		// setAllowControls.
		if (getMap() != null && !getMap().hasSVG()) {
			MapButtonsController controls = getControls();

			if (controls != null) {
				// if we're enabling, and are allowed to show, let's set it after a delay, otherwise just hide
				if (enable && allowControls) {
					Runnable action = new Runnable() {
						@Override
						public void run() {
							imageMapView.getMapButtonsController().setVisible(true);
						}
					};

					// The buttons are shown 200 ms later instead of right away, and only when
					// controls are allowed.
					imageMapView.postDelayed(action, 200);
				} else {
					controls.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Returns the buttons of the view that matches the current map's kind, or null when there is
	 * no map or that view does not exist yet.
	 */
	private MapButtonsController getControls() {
		MapButtonsController controls = null;
		
		if (getMap() != null) {
			if (getMap().hasSVG()) {
				if (svgMapView != null) {
					controls = svgMapView.getMapButtonsController();
				}
			}
			else {
				if (imageMapView != null) {
					controls = imageMapView.getMapButtonsController();
				}
			}
		}
		
		return controls;
	}
	
	private void centerOnCurrentLocation(boolean animated) {
		if (getMap().hasSVG()) {
			svgMapView.recenterOnCurrentLocation(animated);
		}
		else if (imageMapView != null) {
			imageMapView.recenterOnCurrentLocation(animated);
		}
	}
	
	///////////////////////////////////
    // Lifecycle
    ///////////////////////////////////
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// make sure we switch maps if we don't match the switcher
    	MapInfo map = getMap();
    	
    	// currentMap can fall behind the stack, for example when the stack was set before the
    	// activity was attached and setMap returned early. Calling setMap here shows the stack
    	// top.
    	if (currentMap != map) {
    		setMap(map);
    	}
    	
		// attempt to start up the svg map view
		if (svgMapView != null) {
			printLog("start called on svg map view");
			svgMapView.start();
			
			svgMapView.getMapButtonsController().getContainer().requestLayout();
			
		}
		
		// let's send along the dialogue for disabled wifi and gps
		if (!isSDK()) {
			if (!SettingsPromptHandler.promptForSystemLocation(getActivity())){
				SettingsPromptHandler.promptForWifiLocation(getActivity(), null);
			}
		}
    	
        // start up locating
		locationHelper.acquire(getActivity(), 20000L, -1L);
        
        enableControls(true);
    }
    
    private boolean isSDK() {
    	// With no app or app info loaded, the fragment counts as SDK use, so the settings prompts
    	// are skipped.
    	return App.getCurrent() == null || App.getCurrent().info == null || App.getCurrent().info.isSDK;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	if (svgMapView != null) {
    		printLog("stop called on svg map view");
        	svgMapView.stop();
    	}
    	
    	enableControls(false);
		locationHelper.release();
    }
    
    
    //////////////////////////////////////
    // OnNavigateListener
    //////////////////////////////////////

	@Override
	public void onNavigate(boolean upRight) {
		// find the map
		MapInfo map = getMap();
		
		List<MapInfo> maps = App.getCurrent().getMapsWithGroupId(map.groupId);
		
		int index = maps.indexOf(map);
		index += upRight ? 1 : -1;
		
		map = maps.get(index);
		// The sibling replaces the current stack top instead of being pushed on top of it, so Back
		// returns to the map before the group rather than walking through the siblings.
		mapStack.pop();
		pushMap(map);

		setMap(map, true);
	}
	
	private void pushMap(MapInfo info) {
		// A null map is ignored. A map is pushed only when the stack is empty or the top has a
		// different id, compared without case, so the same map never sits twice in a row on the
		// stack.
		if (info != null) {
			if (mapStack == null) {
				mapStack = new Stack<MapInfo>();
			}
			
			// This branch needs a non-empty stack before peek; the empty case is handled by the
			// next branch.
			if (mapStack.size() >= 1 && !mapStack.peek().id.equalsIgnoreCase(info.id)) {
				printLog("Map Pushed: " + info.id);
				mapStack.push(info);
			}
			else if (mapStack.size() == 0) {
				printLog("Map Pushed: " + info.id);
				mapStack.push(info);
			}
		}
	}

	@Override
	public boolean handleBackButton(Object from) {
		boolean handled = true;
		
		// The bottom map is never popped. Returning false with a single map and no WantsBackButton
		// caller lets the host handle Back.
		if (mapStack.size() > 1) {
		    mapStack.pop();
		    MapInfo map = mapStack.peek();
		    
		    setMap(map, true);
		}
		else if (from instanceof WantsBackButton) {
			((WantsBackButton)from).backButtonPressedInChild();
		}
		else {
			handled = false;
		}
		
		return handled;
	}
	
	//////////////
	// UI Response
	//////////////
	
	/*
	 * MapViewListener Implementation
	 */
	
	@Override
	public void onMapViewLayout() {
		
	}

	@Override
	public boolean onMapViewPlacemarkClick(Placemark place) {

		// try to find the map
		boolean result = true;
		MapInfo linkedmap = null;
		if(App.getCurrent().info.isStandardUI) {
			linkedmap = place.relatedMap;
		}
		else if (place.relatedMapId != null)
		{
			linkedmap = App.getCurrent().maps.get(place.relatedMapId);
		}
		// if we have a listener let's give them first dibs
		if (listener == null || !listener.onPlacemarkTapped(place)) {
			
			if (linkedmap != null) {

				// if our stack is bigger than 1 let's pop it
				if (mapStack.size() > 1) {
					mapStack.pop();
				}
				pushMap(linkedmap);

				setMap(linkedmap, true);
			}
			else {
				AnalyticsHelper.trackPage(String.format("/%s/tap_placemark/%s", App.getCurrent().info.trackingPrefix(), place.name));
				
				Intent intent = IntentBuilder.createIntentForPlacemark(getActivity(), place);
				if (intent != null) {
	
		            Activity activity = getActivity();
		            PackageManager pm = activity.getPackageManager();
		            // The intent is started only when some activity can handle it. Otherwise false
		            // is returned instead of failing to start.
		            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		
		            if (apps.size() > 0) {
		                startActivity(intent);
		            }
		            else {
		            	result = false;
		            }
				}
				else {
					result = false;
				}
			}
		}
		
		return result;
	}

	@Override
	public void onMapViewClick() {
		
	}

	@Override
	public void onMapViewClick(float x, float y) {
		if (listener != null) {
			listener.onMapTapped(new PointF(x, y));
		}
	}

	@Override
	public void onMapViewDestinationButtonClick() {
		
	}

	@Override
	public void onMapViewAbortCompass() {
		
	}

	@Override
	public void onMapMatrixChanged(Matrix matrix) {
		if (listener != null) {
			listener.onMapMatrixChanged(matrix);
		}
	}
	
	/*
	 * OnLocateListener Implementation
	 */
	@Override
	public void onLocate() {
		MeridianLocation location = LocationHelper.getCurrentLocation(getActivity());
		
		// A fix on a map this app does not hold counts as no fix.
		if (location != null && location.map() != null) {
			// get the map
			MapInfo info = location.map();
			
			// if the user is on the map we want to zoom to their location
			if (info.equals(getMap())) {
				centerOnCurrentLocation(true);
			}
			// otherwise let's navigate to the location's map
			else {
				// pop whatever is on the stack
				if (mapStack.size() > 1) {
					mapStack.pop();
				}
				
				// push our new map if the stack isn't empty
				if (mapStack.size() > 0) {
					pushMap(info);
				}
				
				// show it
				setMap(info, true);
			}
		}
		else {
			Toast.makeText(App.getCurrent().getContext(), R.string.mr_map_no_location, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public View overlayForPlacemark(Placemark placemark, View view, MeridianSDKOverlayLayoutParams params) {
		View v = view;
		
		// let our parent give us a new view if they want
		if (listener != null) {
			v = listener.overlayForPlacemark(placemark, view, params);
		}
		
		return v;
	}

	@Override
	public void onMapChanged(MapInfo currentMap) {
		if (listener != null) {
			listener.onMapChanged(currentMap);
		}
	}

	@Override
	public MapInfo mapForIdentifier(String identifier) {
		return null;
	}

}
