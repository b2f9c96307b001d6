/*
 * Downloads one app definition from the server and keeps it as the current app, either blocking or
 * through an asynchronous callback. It then builds map and directions intents or fragments from
 * that app and relays device location updates to the caller. load must run first. It stores the
 * application context, the listener and the API helper, and every request method checks isLoaded
 * and reports an error instead when no app is set. A successful load sets currentApp and the
 * shared App current value, restarts location listening if it was switched on, and preloads maps
 * and placemarks before loadingFinished when the data options ask for it. Errors and completion
 * are posted through a Handler made in the constructor, so those callbacks run on the thread that
 * created the object.
 */
package meridian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import meridian.activity.DirectionsActivity;
import meridian.activity.DirectionsFragment;
import meridian.activity.FindLocationActivity;
import meridian.activity.MapActivity;
import meridian.activity.MapFragment;
import meridian.api.APIHelper;
import meridian.api.AppDownloader;
import meridian.api.SDKLoader;
import meridian.location.LocationHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.routing.DirectionsEngine;
import meridian.util.Dev;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This top level class for the Meridian SDK contains static utility methods and
 * the parent classes for all object instances. <b>Instances of this class release
 * their resources when they are garbage collected</b>
 * </p>
 * <p>
 * This class must be initialized using the 'load' method prior to use.
 * </p>
 * <p>
 * Some netwaork calls are asynchronous and will respond via a callback.
 * All callbacks are funneled through the 'MeridianSDKListener' interface.
 * </p>
 */
public class MeridianSDK
{
    public static final String ACTIVITY_RESULT_ERROR = "meridian.activity.string_result_error";

    private static final String LOG_TAG = "MeridianSDK";

    /**
     * After 20 minutes (1 minute in debug builds) data is considered stale and
     * will be re-loaded form the server.
     */
    protected static final long MAX_APP_AGE = Dev.DEBUG ? 60 * 1000 : 20 * 60 * 1000;

    /**
     * Boolean toggle for analytics; currently disabled.
     */
    private static final boolean USE_ANALYTICS = false;

    /**
     * A Boolean used to regulate the calls to the 'locationUpdated' callback.
     */
    private boolean listenForLocation = false;

    /**
     * A Boolean tracking if the reciever reccives updated location sthings from the
     * 'LocationHelper'
     */
    private boolean recieverRegistered = false;

    /**
     * A broadcast reciever populated to fire everytime a user's location is
     * changed using the 'LocationHelper' class. It holds this object weakly, so that its
     * registration does not keep this object from being collected and finalized.
     */
    private BroadcastReceiver locationUpdateReciever = new LocationUpdateReciever(this);

    /**
     * Static nested class, so it holds no implicit reference to the outer object; the
     * WeakReference is the only link between them.
     */
    private static class LocationUpdateReciever extends BroadcastReceiver {
        /**
         * get() returns null once the SDK object has been collected, and onReceive then does
         * nothing.
         */
        private final WeakReference<MeridianSDK> sdk;

        LocationUpdateReciever(MeridianSDK sdk) {
            this.sdk = new WeakReference<MeridianSDK>(sdk);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MeridianSDK s = sdk.get();
            // Forwards only when the SDK object is still alive, a listener exists and listening is
            // on. The call runs in onReceive, not through uiHandler, so it arrives on the thread
            // Android delivers broadcasts on.
            if (s != null && s.listener != null && s.listenForLocation && LocationHelper.getCurrentLocation(context) != null)
                s.listener.locationUpdated(LocationHelper.getCurrentLocation(context));
        }
    }

    /**
     * Helper class drawing synchronous and asynchronous netwaork calls.
     */
    private APIHelper api;

    /**
     * A reference to the callback interface implemented as a subclass for all
     * responses to the 'MeridianSDKListener' interface.
     */
    private MeridianSDKListener listener;

    /**
     * A reference to a context for this application to be used to look up
     * files and other class.
     */
    private Context context;

    /** A reverence to the helper. */
    private LocationHelper locationHelper;

    /**
     * A handler used by the listener callback to dispatch events to the
     * UI thread.
     */
    private Handler uiHandler;

    /** A reference to the deserialised application defintion to be used. */
    private App currentApp;

    /** The unique identifier of the application to load. */
    private String appId;

	/**
	 * Default Constructor
	 */
	public MeridianSDK() {
	    // Handler() binds to the looper of the calling thread, so this object must be built on a
	    // thread that has a looper. Every error and loadingFinished callback is posted here.
	    uiHandler = new Handler();
	}

    /**
     * Runs at garbage collection. It unregisters the receiver if it is still registered, then
     * releases the API helper.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (recieverRegistered)
            listenForLocationUpdates(false);
        api.release();
        super.finalize();
    }

    /**
     * True once a load has set currentApp; every intent, fragment and directions request checks
     * this first.
     */
    public boolean isLoaded()
    {
        return currentApp != null;
    }

    /**
     * App is returned as MeridianSDKApp, so App must implement that interface; the result is null
     * until a load succeeds.
     */
    public MeridianSDKApp getLoadedApp()
    {
        return currentApp;
    }

    // Directions
    public MeridianSDKDirectionsEngine getCurrentDirectionsEngine()
    {
        // Reuses the shared DirectionsEngine if one already exists, and builds one from the loaded
        // app otherwise. If nothing is loaded and no engine exists, a warning is dispatched and
        // null is returned.
        DirectionsEngine engine = DirectionsEngine.getInstance();
        if (engine == null && isLoaded())
            DirectionsEngine.setInstance(new DirectionsEngine(currentApp));

        if (DirectionsEngine.getInstance() == null)
            dispatchError("App must be loaded before retrieving directions.", 'w');
        return DirectionsEngine.getInstance();
    }

    // Fragment Factories
    public Intent requestDirectionsIntent(String locationId, String destinationId)
    {
        // Returns null with a warning when no app is loaded or no destination resolves. A null or
        // empty locationId falls back to the device location. If that gives no placemark either,
        // the intent targets FindLocationActivity with the destinations instead of
        // DirectionsActivity.
        Intent intent = null;
        if (!isLoaded())
            dispatchError("Directions intent requested with no app loaded.", 'w');
        else
        {
            // Location
            Placemark loc = generatePlacemarkForIdInput(locationId, true);

            // destinationId may hold several ids separated by commas; ids that resolve to no
            // placemark are dropped.
            List<Placemark> dest = generatePlacemarksForIdInput(destinationId);

            // Missing destinations are checked before a missing start, so with no destinations
            // nothing is built even when loc is null.
            if (dest == null || dest.size() <= 0)
                dispatchError("Directions intent requested with empty destinationIds.", 'w');
            else if (loc == null)
                intent = FindLocationActivity.createIntent(currentApp, dest, null);
            else
                intent = DirectionsActivity.createIntent(currentApp, loc, dest, null);
        }
        return intent;
    }

    public Intent requestDirectionsIntent(String mapId, float x, float y, String destinationId)
    {
        // The start is a raw map point turned into a placemark from mapId, x and y. Unlike the id
        // form, a failed start here is an error and does not fall back to FindLocationActivity.
        Intent intent = null;
        if (!isLoaded())
            dispatchError("Directions intent requested with no app loaded.", 'w');
        else
        {
            // Location
            Placemark loc = Placemark.placemarkFrom(mapId, x, y);

            if( loc == null )
                dispatchError("Directions intent requested with bad location parameters.", 'w');
            else {
                List<Placemark> dest = generatePlacemarksForIdInput(destinationId);

                if (dest == null || dest.size() <= 0)
                    dispatchError("Directions intent requested with empty destinationIds.", 'w');
                else
                {
                    intent = DirectionsActivity.createIntent(currentApp, loc, dest, null);
                }
            }
        }
        return intent;
    }

    /**
     * Fragment counterpart of the id-based intent request. The start still falls back to the
     * device location, but if that yields nothing the call fails instead of offering
     * FindLocationActivity.
     */
    public MeridianSDKDirectionsFragment requestDirectionsFagment(Context activityContext, String locationId, String destinationIds)
    {
        MeridianSDKDirectionsFragment fragment = null;
        if (!isLoaded())
            dispatchError("Directions fragment requested with no app loaded.", 'w');
        else
        {
            Placemark loc = generatePlacemarkForIdInput(locationId, true);

            if(loc == null)
                dispatchError("Directions fragment failed to generate a user loaction to use in place of a placemarkId. Please supply a valid placemark or location.", 'w');
            else
            {
                // Fragment.instantiate creates DirectionsFragment by class name and attaches the
                // bundle as its arguments. The cast means DirectionsFragment must implement
                // MeridianSDKDirectionsFragment.
                ArrayList<Placemark> destinations = generatePlacemarksForIdInput(destinationIds);

                if (destinations == null || destinations.size() <= 0 )
                    dispatchError("Directions fragment requested with bad destinationIds.", 'w');
                else
                    fragment = (MeridianSDKDirectionsFragment)Fragment.instantiate(activityContext, DirectionsFragment.class.getName(),
                            DirectionsFragment.createFragmentBundle(loc, destinations));
            }
        }
        return fragment;
    }

    /**
     * Same flow as the id-based fragment request, with the start taken from a map point. Only the
     * start and destination checks differ from the intent version.
     */
    public MeridianSDKDirectionsFragment requestDirectionsFragment(Context activityContext, String mapId, float x, float y,
                                                         String destinationId)
    {
        MeridianSDKDirectionsFragment fragment = null;
        if (!isLoaded())
            dispatchError("Directions fragment requested with no app loaded.", 'w');
        else
        {
            // Location
            Placemark loc = Placemark.placemarkFrom(mapId, x, y);
            if( loc == null )
                dispatchError("Directions fragment failed to generate a user loaction to use in place of a placemarkId. Please supply a valid placemark or location.", 'w');
            else
            {
                ArrayList<Placemark> destinations = generatePlacemarksForIdInput(destinationId);
                if (destinations == null || destinations.size() <= 0)
                    dispatchError("Directions fragment requested with bad destinationIds.", 'w');
                else
                    fragment = (MeridianSDKDirectionsFragment)Fragment.instantiate(activityContext, DirectionsFragment.class.getName(),
                            DirectionsFragment.createFragmentBundle(loc, destinations));
            }
        }
        return fragment;
    }

    /**
     * Map errors here go through the one-argument dispatchError, so they are logged at error
     * level, while the directions requests use warnings.
     */
    public Intent requestMapIntent()
    {
        Intent intent = null;
        if (!isLoaded())
            dispatchError("Map Intent requested with no app loaded.");
        else
            intent = requestMapIntentById(null);

        return intent;
    }

    public Intent requestMapIntentById(String mapId)
    {
        Intent intent = null;
        if (!isLoaded())
            dispatchError("Map requested with no app loaded.");
        else
        {
            intent = MapActivity.createIntent(currentApp, mapId);
            // A null intent from MapActivity.createIntent is reported as an unknown map id; a null
            // mapId reads as "No map found for id: null".
            if (intent == null)
                dispatchError("No map found for id: " + mapId);
        }
        return intent;
    }

    public MeridianSDKMapFragment requestMapFragment(Context activityContext)
    {
        return requestMapFragmentById(activityContext, null);
    }

    public MeridianSDKMapFragment requestMapFragmentById(Context activityContext, String mapId)
    {
        MeridianSDKMapFragment fragment = null;

        // Checks run in order: loaded app, then context, then map id. A null mapId creates
        // MapFragment with no arguments. Otherwise the id must be a key in the current app's maps,
        // and its MapInfo goes into the bundle.
        if (!isLoaded())
            dispatchError("Map fragment requested with no app loaded.", 'w');
        else if( activityContext == null )
            dispatchError("Map fragment requested with no activity context.", 'w');
        else if( mapId == null )
            fragment = (MeridianSDKMapFragment)Fragment.instantiate(activityContext, MapFragment.class.getName(), null);
        else
        {
            // Reads the shared App.getCurrent() rather than currentApp; a successful load sets
            // both to the same app.
            MapInfo map = App.getCurrent().maps.get(mapId);

            if( map == null )
                dispatchError("Map fragment requested with bad Id.", 'w');
            else
            {
                fragment = (MeridianSDKMapFragment)Fragment.instantiate(activityContext, MapFragment.class.getName(), MapFragment.createFragmentBundle(map));
            }
        }
        return fragment;
    }

	/**
	 * Static, so it needs only a Context and no loaded app. commit writes the flag to the default
	 * shared preferences synchronously before returning.
	 */
	public static void enableBuildNumberOnMap(Context context, boolean display)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putBoolean("meridian_display_build", display);
		e.commit();
	}

	/**
	 * Same pattern for the simulated-location flag under its own preference key; it also works
	 * before load.
	 */
	public static void forceSimulatedLocation(Context context, boolean simulate)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putBoolean("meridian_force_simulated", simulate);
		e.commit();
	}

	/**
	 * Returns null whenever listening is off, even if a location is known. Otherwise it asks
	 * LocationHelper using the context stored by load.
	 */
	public MeridianSDKLocation getCurrentLocation()
    {
        if( !listenForLocation )
            return null;
		return LocationHelper.getCurrentLocation(context);
	}

	/**
	 * Always tears down any current registration first, then records the new choice. Registration
	 * happens only once an app is loaded, so a true set before load is picked up when the load
	 * restarts listening.
	 */
	public void listenForLocationUpdates(boolean allow)
    {
        stopListeningForLocations();

        listenForLocation = allow;

        if( isLoaded() && listenForLocation )
            startListeningForLocations();
	}

    private void startListeningForLocations()
    {
        // Does nothing when no app is loaded, when the receiver is already registered or when load
        // stored no context. Otherwise it registers for the "meridian.LocationUpdated" broadcast
        // and starts the LocationHelper.
        if( isLoaded() && !recieverRegistered )
        {
            if( context != null )
            {

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("meridian.LocationUpdated");
                context.registerReceiver(locationUpdateReciever, intentFilter);
                // The flag is set right after registering, so the next stop unregisters exactly
                // once.
                recieverRegistered = true;

                if( locationHelper == null )
                    locationHelper = new LocationHelper(context);

                /*
                 * Todo: Tweak up the Specified
                 * sensitivity and accuracy bounds.
                 */
                locationHelper.acquire(context, 20 * 1000, -1);
            }
        }
    }

    private void stopListeningForLocations()
    {
        // Unregisters and releases the helper only when registered. listenForLocation is left as
        // it is, so a later load can start listening again.
        if( recieverRegistered && context != null )
        {
            context.unregisterReceiver(locationUpdateReciever);
            recieverRegistered = false;
            locationHelper.release();
        }
    }

    /**
     * An empty id counts as null. When substitution is allowed, a null id becomes a placemark
     * built from the device's current location. Otherwise the id is looked up in the loaded app's
     * placemarks and then passed to Placemark.placemarkFromId. The result may be null, and callers
     * check for that.
     */
    private Placemark generatePlacemarkForIdInput(String id, boolean allowSubstituteCurrentLocation)
    {
        if( id != null && id.length() <= 0 )
            id = null;

        Placemark loc = null;
        if( id == null && allowSubstituteCurrentLocation )
            loc = Placemark.placemarkFrom(LocationHelper.getCurrentLocation(context));
        else
        {
            if(currentApp != null)
            loc = currentApp.placemarks.get(id);

            if (loc == null)
                loc = Placemark.placemarkFromId(id);

        }
        return loc;
    }

    /**
     * Example: for "a,b" where only "a" resolves, the result is a one-element list. If nothing
     * resolves, or ids is null or empty, the result is null rather than an empty list. Keys are
     * not trimmed, so "a, b" looks up " b".
     */
    private ArrayList<Placemark> generatePlacemarksForIdInput(String ids)
    {
        ArrayList<Placemark> list = null;
        if( ids != null && ids.length() > 0)
        {
            // split drops trailing empty strings, so an input of only commas such as ",," gives
            // zero keys and the method returns null.
            String [] destKeys = ids.split(",");

            if( destKeys.length > 0 )
            {
                ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
                for (String key : destKeys)
                {
                    Placemark p = null;
                    if (currentApp != null && currentApp.placemarks != null)
                        p = currentApp.placemarks.get(key);

                    if (p == null)
                        p = Placemark.placemarkFromId(key);

                    if (p != null)
                        placemarks.add(p);
                }

                // Callers test for null, so a list where every id failed to resolve is turned into
                // null here.
                if( placemarks.size() <= 0 )
                    placemarks = null;

                list = placemarks;
            }
        }
        return list;
    }

    // Initialization and de-initialization.
    public boolean load(String appId, Context context, MeridianSDKListener listener)
    {
        // Without options the legacy options are used, which preload every map and every placemark
        // before loadingFinished is sent.
        return load(appId, context, listener, MeridianSDKDataOptions.generateLegacyOptions());
    }

    /**
     * Loads at most one app per object; a second call while currentApp is set only warns and
     * returns false. The listener chooses the mode. With a listener the download is asynchronous
     * and true means the request was started. Without one the call blocks and returns whether the
     * app loaded.
     */
    public boolean load(String appId, Context context, MeridianSDKListener listener, MeridianSDKDataOptions options)
    {
        boolean result = false;
        if( currentApp != null )
            dispatchError("App " + this.appId + " is already loaded, only one app may be loaded per MeridianSDK object, using multiple MeridianSDK objects concurrently can be problemetic.", 'w');
        else
        {
            if( listener == null )
                dispatchError("Ack! no listener, ignoring all nonblocking requests", 'w');

            // The listener is stored even when null, and before the app id is checked, so the
            // errors that follow can reach it.
            this.listener = listener;

            if (appId == null || appId.length() == 0)
                dispatchError("App id invalid");
            else
            {
                this.appId = appId;
                // The context argument must not be null, since it is dereferenced here. The
                // application context is kept instead of the caller's, so a passed Activity is not
                // retained.
                context = context.getApplicationContext();

                if(context == null) dispatchError("No conext passed.");
                else
                {
                    this.context = context;

                    if (api == null)
                        api = new APIHelper(context);

                    // A null options argument becomes the default options, which preload nothing,
                    // so loadingFinished follows the load directly.
                    if( options == null )
                    {
                        options = MeridianSDKDataOptions.generateDefaultOptions();
                    }

                    locationHelper = new LocationHelper(context);
                    Dev.init(context);

                    // Sent at debug level, which dispatchError logs but never forwards to the
                    // listener.
                    dispatchError("Retrieving app resources.", 'd');
                    if( listener == null )
                        result = loadAppSync(options);
                    else
                        result = loadAppAsync(options);
                }
            }
        }
        return result;
    }

    /**
     * This method is called upon to load a default app from the server using a
     * async network call.
     *
     * @return false if the app is already being loaded, true otherwise.
     */
    private boolean loadAppAsync(final MeridianSDKDataOptions options) {
        boolean result = true;
        // AppDownloader.getQuery turns this AppInfo into the request URL. The same URL serves as
        // the key for detecting a load that is already running.
        final AppInfo targetInfo = new AppInfo(appId, true, true);
        String urlString = AppDownloader.getQuery(context, targetInfo);

        // If a request for the same URL is still running, no second one is started and false is
        // returned.
        if( api.isActive(urlString) )
        {
            dispatchError("App " + appId + " currently loading, only one app may be loaded at a time.", 'w');
            result = false;
        }
        else {
            try {
                api.asyncCall(urlString, new APIHelper.APIResponseListener<App>() {
                    @Override
                    public App processAPIResponse(APIHelper.APIResponse response)
                            throws APIHelper.APIUnexpectedResultException
                    {
                        // A body that is not JSON goes to the legacy processor after the response
                        // error is cleared. A JSON body becomes an App directly, with header data
                        // copied into targetInfo first.
                        JSONObject json = response.toJSONObject();

                        IOException e;
                        App app;
                        if (json == null) {
                            response.clearError();
                            try {
                                // Passes the id of the app already current, or null if there is
                                // none. A non-null result is moved into place before it is
                                // returned, and a null result is passed on to apiResponse.
                                app = AppDownloader.proccessLegacyApp(context, targetInfo,
                                        App.getCurrent() == null ? null : App.getCurrent().info.id, response);
                                if (app != null)
                                    AppDownloader.moveIntoPlace(app);
                                return app;
                            } catch (IOException e1) {
                                e = e1;
                            }
                        } else {
                            AppDownloader.populateAppInfoFromHeaders(targetInfo, response.getHeaders());

                            try {
                                app = new App(targetInfo, json, context);
                                return app;
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                throw new APIHelper.APIUnexpectedResultException();
                            }
                        }
                        // Reached only after the legacy path threw IOException. Both failure
                        // branches throw APIUnexpectedResultException, the type the error branch
                        // reports as "Malformed Data".
                        e.printStackTrace();
                        throw new APIHelper.APIUnexpectedResultException();
                    }

                    @Override
                    public boolean useCacheResponse(APIHelper.APIResponse response,
                                                    App cache) {
                        // Accepts a cached response no older than MAX_APP_AGE; the cached App
                        // itself is not examined.
                        return response.getAge() <= MAX_APP_AGE;
                    }

                    @Override
                    public boolean apiResponse(APIHelper.APIResponse response,
                                               App result)
                    {
                        boolean success = true;

                        // On success the app becomes both this object's and the shared current
                        // app, and LocationHelper is told the app changed. The receiver is
                        // restarted when listening is on, so listening requested before load now
                        // begins.
                        if (response.didSucceed())
                        {
                            // A legacy app that is up to date and already current comes back as null.
                            currentApp = result != null ? result : App.getCurrent();
                            App.setCurrent(currentApp);
                            LocationHelper.forceAppChange();

                            if( listenForLocation )
                            {
                                stopListeningForLocations();
                                startListeningForLocations();
                            }

                            // loadingFinished is sent here only when there is nothing to preload.
                            // With preload it comes from the SDKLoader listener once loading ends.
                            if (!options.needsToPreload())
                            {
                                dispatchLoadingComplete();
                            }
                            else
                            {
                                doPreload(options, true);
                            }
                        }
                        else
                        {
                            try {
                                // throwError rethrows the stored failure so the catch blocks below
                                // can sort it by type into one message. The listener gets
                                // error(...) and apiResponse returns false.
                                response.throwError();
                            } catch (APIHelper.APICaptiveNetworkError e1) {
                                dispatchError("Error retrieving app resources for " + appId + " error: Captive Network");
                            } catch (APIHelper.APIUnexpectedResultException e1) {
                                dispatchError("Error retrieving app resources for " + appId + " error: Malformed Data");
                            } catch (Exception e1) {
                                dispatchError("Error retrieving app resources for " + appId + " error: " + e1.getLocalizedMessage());
                                e1.printStackTrace();
                            }
                            success = false;
                        }
                        return success;
                    }
                });
            }
            catch (APIHelper.APIDuplicateCallsError e1) {}
        }
        return result;
    }

    /**
     * This method is called upon to load a default app from the server using a
     * sync network call.
     *
     * @return true if the app was loaded.
     */
    private boolean loadAppSync(final MeridianSDKDataOptions options) {
        // Unlike the async path, a body that is not JSON is rejected as malformed rather than
        // processed as a legacy app.
        App app = null;
        boolean result = false;
        final AppInfo targetInfo = new AppInfo(appId, true, true);
        String urlString = AppDownloader.getQuery(context, targetInfo);
        if( api.isActive(urlString) )
            dispatchError("App " + appId + " currently loading, only one app may be loaded at a time.", 'w');
        else {
            try {
                app = api.synchronusCall(urlString, new APIHelper.APISyncResponseListener<App>() {

                    @Override
                    public App processAPIResponse(
                            APIHelper.APIResponse response)
                            throws APIHelper.APIUnexpectedResultException {
                        JSONObject json = response.toJSONObject();
                        App app = null;
                        if (json == null) {
                            throw new APIHelper.APIUnexpectedResultException();
                        } else {
                            AppDownloader.populateAppInfoFromHeaders(targetInfo, response.getHeaders());

                            try {
                                app = new App(targetInfo, json, context);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                throw new APIHelper.APIUnexpectedResultException();
                            }

                        }

                        return app;
                    }

                    @Override
                    public boolean useCacheResponse(APIHelper.APIResponse response,
                                                    App cache) {
                        return response.getAge() <= MAX_APP_AGE;
                    }
                });
                // Reached only after synchronusCall returns. Any thrown exception leaves
                // currentApp null, so load can be called again.
                currentApp = app;
                App.setCurrent(app);
                // The location providers make Handlers: they restart on the thread that made this object.
                uiHandler.post(new Runnable() {
                    public void run() {
                        LocationHelper.forceAppChange();

                        if( listenForLocation )
                        {
                            stopListeningForLocations();
                            startListeningForLocations();
                        }
                    }
                });

                // loadingFinished is posted to the same handler after the location restart, so the
                // listener receives it only after that restart has run.
                if( !options.needsToPreload() )
                    dispatchLoadingComplete();
                else
                    doPreload(options, false);

                // True means the app loaded, even if the preload that followed reported errors.
                result = true;
            } catch (APIHelper.APIDuplicateCallsError e1) {
                dispatchError("Error retrieving app resources for " + appId + " error: Duplicate Load");
            } catch (APIHelper.APICaptiveNetworkError e1) {
                dispatchError("Error retrieving app resources for " + appId + " error: Captive Network");
            } catch (APIHelper.APIUnexpectedResultException e1) {
                dispatchError("Error retrieving app resources for " + appId + " error: Malformed Data");
            } catch (Exception e1) {
                dispatchError("Error retrieving app resources for " + appId + " error: " + e1.getLocalizedMessage());
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * In async mode SDKLoader gets a listener, and loadingFinished follows its completion. In sync
     * mode a plain loader is built and this method blocks in waitForCompletion. In both modes
     * preload errors only add a warning before loadingFinished and never fail the load.
     */
    private void doPreload(MeridianSDKDataOptions options, boolean isAsync)
    {
        SDKLoader preloader;
        if( isAsync )
        {
            preloader = new SDKLoader(api, currentApp,
            new SDKLoader.SDKLoadListener()
            {
                @Override
                public void loadCompletedWithErrors(Collection<SDKLoader.SDKLoadError> errors)
                {
                    dispatchError("Preloading Error: data calls may take extra time to load data.", 'w');
                    dispatchLoadingComplete();
                }

                @Override
                public void loadCompleted()
                {
                    dispatchLoadingComplete();
                }
            });
        }
        else
            preloader = new SDKLoader(api, currentApp);

        // More than one requested map id is widened into loading all maps. The set is cleared and
        // preloadAllMaps is set, so {a, b} becomes an empty set with the flag on. The change is
        // made on the caller's options object.
        if( options.preloadedMapIds.size() > 1 )
        {
            options.preloadedMapIds.clear();
            options.preloadAllMaps = true;
        }

        if( options.preloadAllMaps )
        {
            preloader.loadMaps(options.preloadedMapIds, false);
        }
        else if( options.preloadedMapIds.size() > 0 )
        {
            preloader.loadMaps(options.preloadedMapIds, false);
        }

        if( options.preloadAllPlacemarks )
        {
            // All placemarks are requested by passing null in place of an id set.
            preloader.loadPlacemarks(null);
        }
        else if( options.preloadedPlacemarkIds.size() > 0 )
        {
            preloader.loadPlacemarks(options.preloadedPlacemarkIds);
        }

        if( !isAsync )
        {
            // Blocks until the queued loads finish; a null or empty error list counts as success.
            List<SDKLoader.SDKLoadError> errors = preloader.waitForCompletion();
            if(errors != null && errors.size() > 0 )
                dispatchError("Preloading Error: data calls may take extra time to load data.", 'w');
            dispatchLoadingComplete();
        }
    }

    private void downloadApp()
    {
        AppInfo info = new AppInfo();
        info.id = appId;
        info.isSDK = true;
        info.isStandardUI = true;

        if( currentApp != null && currentApp.info != null )
        {
            String id = currentApp.info.id;
        }
    }

    private boolean proccessDownloadedApp()
    {
        return false;
    }

    public static enum MeridianSDKLoadError
    {
        ERROR_LOADING_ALL_MAPS,
        ERROR_LOADING_MAP,
        ERROR_LOADING_ALL_PLACEMARKS,
        ERROR_LOADING_PLACEMARK
    };

    // Callback interface for errors, loading completion and location updates.
    public interface MeridianSDKListener
    {
        /**
         * locationUpdated is called from the receiver's onReceive directly, while loadingFinished
         * and error are posted through uiHandler.
         */
        public void locationUpdated(MeridianSDKLocation deviceLocation);
        public void loadingFinished();
        public void error(String error);
    }

    /**
     * The one-argument form reports at error level and is logged.
     */
    private void dispatchError(String string)
    {
        dispatchError(string, 'e');
    }

    private void dispatchError(final String string, char errorType)
    {
        dispatchError(string, errorType, true);
    }

    /**
     * When logit is set, the message is logged according to the level letter 'v', 'd', 'i', 'w' or
     * 'e', and any other letter logs nothing. It is then posted to the listener for every level
     * except 'd', so debug notes are only logged.
     */
    private void dispatchError(final String string, char errorType, boolean logit)
    {
        if( logit )
        {
            switch(errorType)
            {
                case 'v' : {
                    Log.v(LOG_TAG, string);
                    break;
                }
                case 'd' : {
                    Log.d(LOG_TAG, string);
                    break;
                }
                case 'i' : {
                    Log.i(LOG_TAG, string);
                    break;
                }
                case 'w' : {
                    Log.v(LOG_TAG, string);
                    break;
                }
                case 'e' : {
                    Log.e(LOG_TAG, string);
                    break;
                }
                default :
                    break;
            }
        }

        if( listener != null && errorType != 'd' )
        {
            uiHandler.post(
                new Runnable()
                {
                    public void run() {
                        listener.error(string);
                    }
                }
            );
        }
    }

    private void dispatchLoadingComplete()
    {
        // Does nothing without a listener; a blocking load still reports its outcome through
        // load's return value.
        if( listener != null )
        {
            uiHandler.post(
                new Runnable()
                {
                    public void run() {
						listener.loadingFinished();
                    }
                }
            );
        }
    }
}
