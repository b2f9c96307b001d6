/*
 * Shows a route between placemarks one step at a time on a map, using an SVG map view or an image
 * map view depending on the step's map. onCreate builds the layout and passes the host activity's
 * intent to pushIntent, which reads the start placemark and destinations and then calls
 * recalculateDirections. That method either runs the local DirectionsEngine or fetches a route
 * from the server in a DirectionsTask, whose response directionsTaskComplete parses into steps and
 * maps. directionsLoaded then shows step 0 through setCurrentStepIndex, which updates the header,
 * map view, buttons and text. Map views are built lazily and replay the current step on their
 * first layout, and an optional listener receives step, map and error callbacks.
 */
package meridian.activity;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meridian.MeridianSDKDirectionsFragment;
import meridian.MeridianSDKDirectionsFragmentListener;
import meridian.MeridianSDKMap;
import meridian.MeridianSDKOverlayLayoutParams;
import meridian.MeridianSDKStep;
import meridian.layout.DirectionsLayout;
import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.model.Theme;
import meridian.routing.DirectionStep;
import meridian.routing.DirectionsEngine;
import meridian.routing.RoutingNode;
import meridian.server.MeridianUri;
import meridian.tiledview.OverlayManager;
import meridian.util.AnalyticsHelper;
import meridian.util.Coll;
import meridian.util.Json;
import meridian.util.Net;
import meridian.view.HeaderView;
import meridian.view.MapButtonsController;
import meridian.view.MapView;
import meridian.view.MapViewListener;
import meridian.view.SVGMapView;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsFragment extends Fragment implements MeridianSDKDirectionsFragment, MapButtonsController.OnNavigateListener,MapViewListener, MapButtonsController.OnCompassListener {
	
    /**
     * Extra key for the list of destination placemarks; pushIntent, createIntent and
     * createFragmentBundle all use it.
     */
    public static final String TO_NEAREST_PLACEMARK = "meridian.ToNearestPlacemark";
    public static final String TO_NEAREST_OF_TYPE = "meridian.ToNearestOfType";
    public static final String FROM_PLACEMARK = "meridian.FromPlacemark";
    /**
     * Preferences file holding the accessible-path flag and the "TrackingDisabled" flag.
     */
    static final String PREFS_NAME = "Directions";
    static final String ACCESSIBILITY_PREF = "UseAccessiblePaths";

    private Placemark fromPlacemark;
    /**
     * Candidate destinations; pushIntent finishes the activity if this is non-null but empty.
     */
    private List<Placemark> destinationSet;
    private String destinationType;
    
    /**
     * The server request in flight; it is cleared on completion or error and cancelled on destroy
     * or when a new request starts.
     */
    private DirectionsTask directionsTask;
    /**
     * Null after an error or before loading, which makes getTotalSteps return 0 and blocks every
     * step change.
     */
    private List<DirectionStep> directionSteps;
    /**
     * Maps from the last server response, keyed by id; mapForIdentifier reads it only when the app
     * uses the standard UI.
     */
    private Map<String,MapInfo> directionMaps;
    
    private ViewAnimator switcher;
    private MapView imageMapView;
    private SVGMapView svgMapView;
    private DirectionsLayout layout;
    LocationHelper locationHelper;
    
    /**
     * Map of the shown step; setUseHeading, getMapButtons, resumeMapView, pauseMapView and
     * setDirectionsText use it to choose between the SVG and image views.
     */
    private MapInfo currentMap;
    private HeaderView header;
    private boolean trackingHeading;
    
    /**
     * Set once the view's first global layout has run; until then setStep does not start or feed
     * the SVG view.
     */
    protected boolean imageMapViewIsAvailible;
    protected boolean svgMapViewIsAvailible;
    
    private MeridianSDKDirectionsFragmentListener listener;
    
    private int currentStepIndex = 0;
    /**
     * Kept so views built later get the same controls setting.
     */
    private boolean allowControls = true;

	// Integer.MIN_VALUE means no background color has been set
	private int color = Integer.MIN_VALUE;
	
	/**
	 * Builds an intent for DirectionsActivity; the cast to Serializable throws ClassCastException
	 * if the list's class does not implement it.
	 */
	public static Intent createIntent(App app, Placemark from, List<Placemark> toNearest) {
	        return new Intent(app.getContext(), DirectionsActivity.class)
	        	.putExtra(FROM_PLACEMARK, from)
	        	.putExtra(TO_NEAREST_PLACEMARK, (Serializable) toNearest); 
	}
  
    
    /**
     * Uses the same keys that pushIntent reads from getArguments().
     */
    public static Bundle createFragmentBundle(Placemark loc, ArrayList<Placemark> destinationSet){
    	Bundle bundle = new Bundle();
    	bundle.putSerializable(DirectionsFragment.FROM_PLACEMARK, loc);
        bundle.putSerializable(DirectionsFragment.TO_NEAREST_PLACEMARK, destinationSet);
        return bundle;
    }
    
	/**
	 * Opens the system search targeted at SearchActivity and reports the request as handled even
	 * when no SearchManager exists.
	 */
	public boolean onSearchRequested() {
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			searchManager.startSearch(null, false, new ComponentName(getActivity(), SearchActivity.class), null, false);
		}
		return true;
	}
    
    /**
     * Builds the layout once per fragment instance, so onCreateView can hand back the same view,
     * and starts loading directions right away from the activity's intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        layout = new DirectionsLayout(getActivity());
        layout.setControlsVisible(allowControls);
        header = layout.getHeader();
        
        // The accessibility icon variant is chosen to contrast with the theme's outer style.
        header.getMenuButton().setImageResource(App.getCurrent().theme.outerStyle == Theme.Style.LIGHT ?
    			R.drawable.mr_header_icon_accessible_dark : R.drawable.mr_header_icon_accessible_light);
        header.setMenuButtonCallback(new View.OnClickListener(){
    		public void onClick(View v) {
    			handleAccesibilityChange();
    		}
    	});
        switcher = layout.getSwitcher();
        
        pushIntent(getDefaultIntent());
    }
    
    /**
     * A View can have only one parent, so the reused layout is detached from any old parent before
     * it is returned; adding it elsewhere while still attached would throw.
     */
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	
		View _layout = layout;
		
		if(layout != null){
			
			if(layout.getParent() != null && layout.getParent() instanceof ViewGroup){
				((ViewGroup)layout.getParent()).removeView((View) layout);
			}
			
			_layout = layout;
			
		}else{
			_layout = null;
		}
		
		
		return _layout;
	}
    
    /**
     * Three cases: a VIEW intent looks up fromPlacemark by the "to" query parameter and reads the
     * rest from its "app_data" bundle; "meridian.GetDirections" reads extras, then lets "app_data"
     * override the set and type; any other intent reads extras, then lets each non-null fragment
     * argument override them.
     */
    public void pushIntent(Intent intent) {
    	
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
        	
        	String placemarkString = intent.getData().getQueryParameter("to");
        	Bundle destinationInfo = intent.getExtras().getBundle("app_data");
        	
            fromPlacemark = App.getCurrent().placemarks.get(placemarkString);
            destinationSet = (List<Placemark>)destinationInfo.get("destinationSet");
            destinationType = destinationInfo.getString("destinationType");
        } else if (intent != null && "meridian.GetDirections".equals(intent.getAction())) {
        	destinationType = (String)intent.getSerializableExtra(TO_NEAREST_OF_TYPE);
            fromPlacemark = (Placemark) intent.getSerializableExtra(FROM_PLACEMARK);
            destinationSet = (List<Placemark>) intent.getSerializableExtra(TO_NEAREST_PLACEMARK);
            
            Bundle extras = intent.getExtras().getBundle("app_data");
            if(extras != null){
            	destinationSet = (List<Placemark>) extras.get("destinationSet");
            	destinationType = extras.getString("destinationType");
            }
            
        } else {
        	if(intent != null){
        		fromPlacemark = (Placemark) intent.getSerializableExtra(FROM_PLACEMARK);
                destinationSet = (List<Placemark>)intent.getSerializableExtra(TO_NEAREST_PLACEMARK);
                destinationType = (String)intent.getSerializableExtra(TO_NEAREST_OF_TYPE);
        	}
        	Bundle fragmentArgs = getArguments();
        	if(fragmentArgs != null){
                Placemark fromPlacemark2 = (Placemark) fragmentArgs.getSerializable(FROM_PLACEMARK);
                if (fromPlacemark2 != null) {fromPlacemark = fromPlacemark2;}
                
                List<Placemark> destinationSet2 = (List<Placemark>)fragmentArgs.getSerializable(TO_NEAREST_PLACEMARK);
                if (destinationSet2 != null) {destinationSet = destinationSet2;}

                String destinationType2 = (String) fragmentArgs.getSerializable(TO_NEAREST_OF_TYPE);
                if (destinationType2 != null) {destinationType = destinationType2;}
        	}
        }
        
        // For example, an empty destination list with a type set still finishes the activity,
        // while a null list with a type set goes on to load directions.
        if (fromPlacemark == null || (destinationSet == null && destinationType == null) || (destinationSet != null && destinationSet.size() <= 0)) {
            getActivity().finish();
        } else {
            recalculateDirections();
        }
    }
    
    public Intent getDefaultIntent() {
    	return getActivity().getIntent();
    }
    
    /**
     * Reapplies the saved heading mode without animation and restarts the SVG view.
     */
    @Override
    public void onResume() {
    	super.onResume(); 
    	setUseHeading(trackingHeading, false);
		resumeMapView();
    }

    /**
     * The helper is created lazily and acquired on every start; onStop releases it.
     */
    @Override
    public void onStart() {
    	if(locationHelper == null){
			locationHelper = new LocationHelper(getActivity());
		}
		locationHelper.acquire(getActivity(), 20000L, -1L);
		
		super.onStart();
    }

    @Override
    public void onPause() {
    	super.onPause();
		pauseMapView();
    }

    /**
     * Heading is turned off in the view only; trackingHeading is unchanged, so onResume restores
     * the previous mode.
     */
    @Override
    public void onStop() {
    	if(locationHelper != null){
			locationHelper.release();
		}
		setUseHeading(false, false);
		
    	super.onStop();
    }
    
    /**
     * Also cleans views held by the layout, covering a view that was never assigned to a field.
     * Cancelling the task keeps onPostExecute from running after destroy.
     */
    @Override
    public void onDestroy() {
        if (svgMapView != null) {
            svgMapView.clean();
            svgMapView = null;
        }
        if (layout != null && layout.getSVGMapView() != null) {
            layout.getSVGMapView().clean();
        }
        if (imageMapView != null) {
            imageMapView.clean();
            imageMapView = null;
        }
        if (layout != null && layout.getImageMapView() != null) {
            layout.getImageMapView().clean();
        }
        if (directionsTask != null) {
            directionsTask.cancel(true);
            directionsTask = null;
        }
        super.onDestroy();
    }
    
    ///////////////////////////////////////////////////////////////////
    // Map View setup  
    
    private void buildImageMapView() {
        imageMapView = layout.getImageMapView();
        if (color != Integer.MIN_VALUE) {
            imageMapView.setBackgroundColor(color);
        }
        imageMapView.setMapViewListener(this);
        initializeMapButtonsButtons(imageMapView.getMapButtonsController());
        imageMapView.getMapImageView().setHasSteps(true);
        ViewTreeObserver vto = imageMapView.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!imageMapViewIsAvailible) {
                        imageMapViewIsAvailible = true;
                        setCurrentStepIndex(currentStepIndex, false);
                    }
                }
            });
        }
    }
    
    /**
     * Same lazy setup as the image view, plus the stored controls setting; the step replay is what
     * finally starts the SVG view if a step arrived before layout.
     */
    private void buildSVGMapView() {
        svgMapView = layout.getSVGMapView();
        if (color != Integer.MIN_VALUE) { 
            svgMapView.setBackgroundColor(color);
        }
        
        svgMapView.setMapViewListener(this);
        svgMapView.setAllowControls(allowControls);
        initializeMapButtonsButtons(svgMapView.getMapButtonsController());
        ViewTreeObserver vto = svgMapView.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!svgMapViewIsAvailible) {
                        svgMapViewIsAvailible = true;
                        setCurrentStepIndex(currentStepIndex, false);
                    }
                }
            });
        }
    }
    
    /**
     * Registers this fragment for step navigation and compass toggles, and sets the compass state
     * from trackingHeading.
     */
    private void initializeMapButtonsButtons(MapButtonsController mapButtonsController) {
        if (mapButtonsController != null) {
            mapButtonsController.setNavigateButtons(2);
            mapButtonsController.setOnNavigateListener(this);
            // compass button state: 2 = tracking heading, 1 = not tracking
            mapButtonsController.setCompassButton(trackingHeading ? 2 : 1);
            mapButtonsController.setOnCompassListener(this);
        }
    }
    
    /**
     * Does nothing while currentMap is null; only the SVG view takes the smooth flag.
     */
    private void setUseHeading(boolean useHeading, boolean smooth) {
        if (svgMapView != null && currentMap != null && currentMap.hasSVG()) {
            svgMapView.setUseHeading(useHeading, smooth);
        } else if (imageMapView != null && currentMap != null) {
            imageMapView.setUseHeading(useHeading);
        }
    }
    
    /**
     * Returns null before a map is chosen or while the matching view has not been built.
     */
    private MapButtonsController getMapButtons() {
        if (currentMap != null && currentMap.hasSVG()) {
            return svgMapView != null ? svgMapView.getMapButtonsController() : null;
        } else if (currentMap != null) {
            return imageMapView != null ? imageMapView.getMapButtonsController() : null;
        }
        return null;
    }
    
    /**
     * Starts the SVG view only after its first layout; otherwise onGlobalLayout starts it through
     * setStep.
     */
    private void resumeMapView() {
        if (currentMap != null && currentMap.hasSVG()) {
            if (svgMapView == null) buildSVGMapView();
            if (svgMapViewIsAvailible) {
                svgMapView.start();
            }
        } else if (svgMapView != null) {
            svgMapView.stop();
        }
    }
    
    /**
     * Builds the SVG view if needed so that stop always has a view to act on.
     */
    private void pauseMapView() {
        if (currentMap != null && currentMap.hasSVG()) {
            if (svgMapView == null) buildSVGMapView();
            svgMapView.stop();
        } else if (svgMapView != null) {
            svgMapView.stop();
        }
    }
    
    /**
     * Before any map is chosen the text goes to the image view's panel; for example, "Getting
     * directions..." shown on the first server request lands there.
     */
    private void setDirectionsText(String text) {
        if (layout != null && currentMap != null && currentMap.hasSVG()) {
            layout.setSVGMapText(text);
        } else if (layout != null) {
            layout.setImageMapText(text);
        }
    }
    
    /**
     * The step's map is looked up in the app's map registry, which directionsTaskComplete fills
     * from server results; a step with an unknown map id is ignored. The switcher is changed only
     * when it shows the other child. Image views take the step at once, while SVG views take it
     * only after layout.
     */
    private void setStep(DirectionStep step, boolean animated) {
        if (step != null) {
        	MapInfo thisMap = App.getCurrent().maps.get(step.mapId());
        	if(thisMap != null){
	            currentMap = thisMap;
	            if(thisMap.hasSVG()){
	                if (svgMapView == null) buildSVGMapView();
	                if (switcher.getDisplayedChild() != layout.getSVGSwitcherID()) {
	                    switcher.setDisplayedChild(layout.getSVGSwitcherID());
	                }
	                if (svgMapViewIsAvailible) {
	                	if (!svgMapView.isRunning())
	                        svgMapView.start();
	                    svgMapView.setStep(step, animated);
	                }
	            }else{
	                if (imageMapView == null) buildImageMapView();
	                if (switcher.getDisplayedChild() != layout.getImageSwitcherID()) {
	                    switcher.setDisplayedChild(layout.getImageSwitcherID());
	                }
	                imageMapView.setStep(step, animated);
	            }
            }
        }
    }
    
    /**
     * Only the SVG view gets the low-memory signal.
     */
    public void onLowMemory(){
    	if(svgMapView != null){
    		svgMapView.triggerLowMemory();
    	}
    	super.onLowMemory();
    }
    
    ///////////////////////////////////////////////////////////////////
    // Direction Loading
    
    private boolean recalculateDirections() {
        
    	AppInfo info = App.getCurrent().info;
    	
    	boolean worked = true;
        
    	if(!info.isStandardUI){
    		worked = recalculateDirectionsLocally();
    	}
    	else{
    		boolean useAccessiblePath = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ACCESSIBILITY_PREF, false);
	        // For example, id "abc" with accessible paths off gives
	        // "route?id=abc&accessible_only=0".
	        String url = String.format(Locale.US, "route?id=%s&accessible_only=%d", info.id,useAccessiblePath ? 1 : 0);
	        if (destinationSet != null) {
	            List<String> destinationIds = new ArrayList<String>();
	            for (Placemark placemark : destinationSet) {
	                destinationIds.add(placemark.id);
	            }
	            // For example, destinations p1 and p2 add "&to=p1,p2"; ids are joined verbatim,
	            // while a type is passed through Uri.encode.
	            String tos = Coll.join(destinationIds, ",");
	            url = url.concat(String.format("&to=%s", tos));
	        } else if (destinationType != null) {
	            url = url.concat(String.format("&nearest_type=%s", Uri.encode(destinationType)));
	        }
	        if (fromPlacemark.mapId != null && fromPlacemark.mapId.length() > 0) {
	            // Locale.US keeps a dot as the decimal separator; %f prints six decimals, so x =
	            // 12.5 becomes "12.500000".
	            url = url.concat(String.format(Locale.US, "&from_map=%s&from_point=%f,%f", fromPlacemark.mapId, fromPlacemark.x, fromPlacemark.y));
	        } else if (fromPlacemark.id != null && fromPlacemark.id.length() > 0) {
	            url = url.concat(String.format("&from_id=%s", fromPlacemark.id));
	        }
	        setDirectionsText("Getting directions...");
	        // A previous task still running is cancelled so only the latest request delivers its
	        // result.
	        if (directionsTask != null) {
	            directionsTask.cancel(true);
	        }
	        directionsTask = (DirectionsTask) new DirectionsTask().execute(url);
    	}
        
    	return worked;
    }

    /**
     * Fetches the route JSON on a background thread and delivers it on the main thread; a null
     * response goes to the error path.
     */
    private class DirectionsTask extends AsyncTask<String,Void,JSONObject> {
        protected JSONObject doInBackground(String... args) {
            String url = args[0];
            Uri uri = MeridianUri.create(url);
            JSONObject result = Net.getJSON(uri, false);
            return result;
        }
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                directionsTaskComplete(result);
            } else {
                directionsTaskError();
            }
        }
    }
    
    /**
     * Parses destination, steps, maps and routing nodes. On a JSONException the parsing stops and
     * the error path runs instead of directionsLoaded.
     */
    private void directionsTaskComplete(JSONObject result) {
    	// Fresh collections replace the old ones before parsing; if parsing fails,
    	// directionsTaskError nulls the steps, so partial steps are not shown.
    	Placemark destination = null;
        directionSteps = new ArrayList<DirectionStep>();
        directionMaps =  new HashMap<String,MapInfo>();
        try {
            destination = new Placemark(result.getJSONObject("destination"));
            for (JSONObject stepInfo : Json.objects(result.getJSONArray("steps"))) {
                DirectionStep ds = new DirectionStep(stepInfo);
                directionSteps.add(ds);
            }
            
            for (JSONObject mapJSON : Json.objects(result.getJSONArray("maps"))) {
                MapInfo map = new MapInfo(mapJSON);
                directionMaps.put(map.id, map);
            }
            
            // Every step gets the same routing node list and destination object.
            List<RoutingNode> nodes = new ArrayList<RoutingNode>();
            
            for(JSONObject routingnode : Json.objects(result.getJSONArray("nodes"))){
            	RoutingNode ds = new RoutingNode(routingnode);
                nodes.add(ds);
            }
            
            for(DirectionStep step: directionSteps){
            	step.allNodes = nodes;
            	step.destination = destination;
            }
            
            // Merging into the app's map registry is what lets setStep find these maps by id.
            if (App.getCurrent() != null && directionMaps != null) {
                App.getCurrent().maps.putAll(directionMaps);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            directionsTaskError();
            return;
        }
        
        // The task is cleared before directionsLoaded so a later request does not cancel a task
        // that has already finished.
        directionsTask = null;
        directionsLoaded();
    }
    
    /**
     * In SDK mode a listener gets the error; otherwise, or with no listener, a long toast is
     * shown.
     */
    private void directionsTaskError() {
        directionSteps = null;
        directionsTask = null;
        setCurrentStepIndex(0, false);
        
        if(App.getCurrent().info.isSDK && listener != null){
	        listener.errorFindingDirections();
        }
        else{
        	Toast.makeText(getActivity(), R.string.mr_directions_error_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the first step's map so heading and button calls act on the right view, turns
     * heading tracking on unless the user disabled it through the compass button, and shows step 0
     * without animation.
     */
    private void directionsLoaded() {
        AnalyticsHelper.trackPage(String.format("/%s/directions/from/%s", App.getCurrent().info.trackingPrefix(), fromPlacemark.name));
        if (directionSteps != null && directionSteps.size() > 0) {
        	DirectionStep step = directionSteps.get(0);
        	currentMap = mapForIdentifier(step.mapId());
            AnalyticsHelper.trackPage(String.format("/%s/directions/to/%s", App.getCurrent().info.trackingPrefix(), step.destination.name));
        }
        boolean disableTracking = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("TrackingDisabled", false);
        
        if (!disableTracking) {
            setTrackingHeading(true, true);
        }
        
        setCurrentStepIndex(0, false);
    }
    
    /**
     * Runs synchronously. If only a type is given, the destinations become every placemark
     * registered under that type. The engine singleton is rebuilt when it belongs to a different
     * App instance. A null route reports an error through the listener only, with no toast, and
     * returns false.
     */
    private boolean recalculateDirectionsLocally() {
    	System.out.println("recalculateDirectionsLocally");
    	
    	boolean worked = true;
    	
    	if((destinationSet == null || destinationSet.size() <= 0) && destinationType != null && destinationType.length() > 0){
    		//finds the set of destination Placemarks
    		destinationSet = App.getCurrent().placemarksByType.get(destinationType);
    	}
    	
    	boolean useAccessiblePath = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ACCESSIBILITY_PREF, false);
    	if (DirectionsEngine.getInstance() == null || DirectionsEngine.getInstance().app != App.getCurrent()) {
    		DirectionsEngine.setInstance(new DirectionsEngine(App.getCurrent()));
    	}
    	List<DirectionStep> tempDirectionsSteps = DirectionsEngine.getInstance().directionsToNearest(fromPlacemark, destinationSet, useAccessiblePath);
    	
    	// nil steps mean there's no directions within this app.
    	if (tempDirectionsSteps == null) {
    		if(listener != null){
    			listener.errorFindingDirections();
    		}
    		
    		worked = false;
    	}else{
    		directionSteps = tempDirectionsSteps;
    		directionsLoaded();
    	}
    	
    	return worked;
    }
    
    
    ///////////////////////////////////////////////////////////////////
    // Step selection
    
    private DirectionStep getCurrentStep() {
        return directionSteps != null && directionSteps.size() > 0 ? directionSteps.get(currentStepIndex) : null;
    }
    
    /**
     * Public entry point; changes triggered from outside are animated.
     */
    public void setCurrentStepIndex(int index){
    	setCurrentStepIndex(index, true);
    }
    
    /**
     * Out-of-range indexes are ignored; for example, index 3 with three steps changes nothing.
     * With five steps and index 1, the title gets 2 and 5, the left button is enabled, and the
     * right button is enabled because 1 < 4. The listener hears only about accepted indexes.
     */
    private void setCurrentStepIndex(int index, boolean animated) {
        if (index >= 0 && index < getTotalSteps()) {
            currentStepIndex = index;
            
            if (getCurrentStep() != null) {
                String title = String.format(Locale.getDefault(), getString(R.string.mr_directions_step_d_of_d), currentStepIndex+1, directionSteps.size());
                header.setTitle(title);
                
                AnalyticsHelper.trackPage(String.format("/%s/directions/steps/%s", App.getCurrent().info.trackingPrefix(), title));
                
                setStep(getCurrentStep(), animated);
                MapButtonsController mapButtonsController = getMapButtons();
                if (mapButtonsController != null) {
                    mapButtonsController.setNavigateLeftEnabled(currentStepIndex > 0);
                    mapButtonsController.setNavigateRightEnabled(currentStepIndex < directionSteps.size()-1);
                }
                if (getCurrentStep().text.length() > 0) {
                    setDirectionsText(getCurrentStep().text);
                } else {
                    setDirectionsText(getString(R.string.mr_directions_text_default));
                }
            } else {
                header.setTitle(getString(R.string.mr_directions_no_route));
                MapButtonsController mapButtonsController = getMapButtons();
                if (mapButtonsController != null) {
                    mapButtonsController.setNavigateLeftEnabled(false);
                    mapButtonsController.setNavigateRightEnabled(false);
                }
                setDirectionsText(getString(R.string.mr_directions_no_route_detail));
            }
            
            if(listener != null){
            	listener.onStepChanged(index);
            }
        } 
    }
    
    /**
     * Stepping past either end is dropped by the range check in setCurrentStepIndex.
     */
    public void onNavigate(boolean forward) {
        setCurrentStepIndex(currentStepIndex + (forward ? 1 : -1)); 
    }
    
    ///////////////////////////////////////////////////////////////////
    // MapViewListener
    
    public void onMapViewClick() {}
    
    public void onMapViewLayout() {}
    
    /**
     * Returning false leaves placemark taps to the map view's default handling.
     */
    public boolean onMapViewPlacemarkClick(Placemark placemark) {
        return false;
    }
    
    public void onMapViewDestinationButtonClick() {
    	AnalyticsHelper.trackPage(String.format("/%s/directions/finish", App.getCurrent().info.trackingPrefix()));
        if(listener != null){
        	listener.onDestinationButtonClick();
        }
    }
    
    /**
     * Turns tracking off without touching the saved preference, unlike onCompassToggle.
     */
    public void onMapViewAbortCompass() {
        setTrackingHeading(false, false);
    }
    
    /**
     * Saves the inverse of the new state as "TrackingDisabled", so the next load in
     * directionsLoaded keeps the user's choice.
     */
    public void onCompassToggle() {
        setTrackingHeading(!trackingHeading, true);
        SharedPreferences.Editor editor = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("TrackingDisabled", !trackingHeading);
        editor.commit();
    }

	public void onMapChanged(MapInfo map) {
		if(listener != null){
			listener.onMapChanged(map);
		}
	}


	public void onMapViewClick(float x, float y) {
		if(listener != null){
			listener.onMapTapped(new PointF(x,y));
		}
	}


	public void onMapMatrixChanged(Matrix mapMatrix) {
		if(listener != null){
			listener.onMapMatrixChanged(mapMatrix);
		}
	}


	/**
	 * Without a listener the view passed in is returned unchanged.
	 */
	public View overlayForPlacemark(Placemark placemark, View view, MeridianSDKOverlayLayoutParams tl) {
		if(listener != null){
			return listener.overlayForPlacemark(placemark, view, tl);
		}
		return view;
	}


	/**
	 * In standard-UI mode only maps from the last server response are searched; otherwise the
	 * app-wide registry is used.
	 */
	public MapInfo mapForIdentifier(String mapId) {
		if(App.getCurrent().info.isStandardUI){
			return directionMaps.get(mapId);
		}else{
		    return App.getCurrent().maps.get(mapId);
		}
	}
	
	/**
	 * Keeps the field, the map view and the compass button in step with one another.
	 */
	private void setTrackingHeading(boolean tracking, boolean smooth) {
        trackingHeading = tracking;
        setUseHeading(tracking, smooth);
        MapButtonsController mapButtonsController = getMapButtons();
        if (mapButtonsController != null) {
            mapButtonsController.setCompassButton(trackingHeading ? 2 : 1);
        }
    }

    /**
     * Flips the stored flag, reports the new value to the listener, then reloads the route. The
     * toast names the new mode: if the old value was true, the normal-path message appears. In
     * server mode the toast shows before the request completes, because recalculateDirections
     * returns true at once.
     */
    private void handleAccesibilityChange() {
    	boolean useAccessiblePath = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ACCESSIBILITY_PREF, false);
        SharedPreferences.Editor editor = getActivity().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();        
    	editor.putBoolean(ACCESSIBILITY_PREF, !useAccessiblePath);    	    
    	editor.commit();        
    	    	
    	if(listener != null){
    		listener.onAccessiblePathsChanged(useAccessiblePath ? false : true);
    	}
    	    	
    	if(recalculateDirections()){
    		Toast.makeText(getActivity(), useAccessiblePath ? R.string.mr_directions_normal_path : R.string.mr_directions_accessible_path, Toast.LENGTH_SHORT).show();
    	}
    }

	///////////////////////////////////////////////
	//public api methods
	///////////////////////////////////////////////

	/** Sets a MeridianSDKDirectionsFragment Listener to be called on certain actions */
	public void setListener(MeridianSDKDirectionsFragmentListener listener){
		// Can be set at any time; every callback checks for null first.
		this.listener = listener;
	}

	/**
	 * Turns on/off all gesture interaction with the map.
	 * @param flag true if touches should be handled by the map, false otherwise
	 */
	public void setAllowTouchInteraction(boolean flag){
		// Has an effect only once the SVG view exists; the image view is not affected.
		if(svgMapView != null){
			svgMapView.setAllowTouch(flag);
		}
	}
	
	public void setDirectionsPopupMode(MeridianSDKDirectionsFragment.MeridianDirectionsPopupMode mode){
		if(svgMapView != null){
			svgMapView.setPopupMode(mode);
		}
	}
	
	/**
	 * Null until an SVG map has been shown.
	 */
	public OverlayManager getOverlayManager(){
		return svgMapView != null ? svgMapView.getOverlayManager() : null;
	}

	/** zooms to the rect over a given duration time. */
	public void zoomTo(RectF rect, float heading, int animationTime){
		if(svgMapView != null) svgMapView.zoomTo(rect, heading, animationTime);
	}

	/** set whether the map controls are visible or not.  They are on by default */
	public void setAllowControls(boolean allowControls) {
		// Stored first so that an SVG view built later picks it up in buildSVGMapView.
		this.allowControls = allowControls;
		if(layout != null)layout.setControlsVisible(allowControls);
		if(this.svgMapView != null)svgMapView.setAllowControls(allowControls);
		
	}

	/**the current rotation of the map in radians*/
	public float getCurrentRotation(){
		// Returns 0 when no SVG view exists.
		return svgMapView != null ? svgMapView.getMapRotation() : 0;
	}
	
	/** sets the current map rotation in radians*/
	public void setCurrentRotation(float radiansFromNorth){
		if(svgMapView != null) svgMapView.setMapRotation(radiansFromNorth);
	}
	/** returns the model for this map */
	public MeridianSDKMap getCurrentMap() {
		// Null until directions have loaded.
		return currentMap;
	}

	/** 
	 * Sets the background color of the map.  
	 */
	public void setBackgroundColor(int color) {
		// Stored so a view built later gets it; of the existing views, the SVG view takes priority
		// and only one is updated.
		this.color = color;
		if(svgMapView != null) svgMapView.setBackgroundColor(color);
		else if(imageMapView != null) imageMapView.setBackgroundColor(color);
	}


	/** the index of the current step being shown */
	public int getStepIndex(){
		return currentStepIndex;
	}


	/** total number of steps from source to destination */
	public int getTotalSteps(){
		// Returns 0 before loading and after an error, which keeps setCurrentStepIndex from
		// changing anything.
		return directionSteps != null ? directionSteps.size() : 0;
	}
	
	/**
	 * Null when no steps are loaded.
	 */
	public MeridianSDKStep getStep(){
		return getCurrentStep();
	}


	public Fragment getFragment() {
		return this;
	}

}
