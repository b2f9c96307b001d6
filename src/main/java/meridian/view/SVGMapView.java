/*
 * Wraps a touchable map widget in a frame layout together with a watermark, an optional text label
 * and a full-size curtain view, and acts as that widget's responder. Map loading callbacks drive
 * the curtain fade, a progress dialog, control visibility and the map loopers; after a successful
 * load, a queued direction-step action runs, the listener is told and placemark overlays are
 * rebuilt. setMap asks the API for the map's placemarks when none are cached, and the parsed
 * result triggers another overlay rebuild. Compass events, while heading is enabled, are averaged
 * to rotate the map, and location broadcasts reposition a tracking dot. start() and stop() are
 * meant to be paired around visibility; clean() tears down the inner map, after which only
 * null-checked methods still work.
 */
package meridian.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import meridian.MeridianSDKDirectionsFragment;
import meridian.MeridianSDKOverlayLayoutParams;
import meridian.api.APIHelper;
import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.model.PlacemarkGroup;
import meridian.routing.DirectionStep;
import meridian.tiledview.OverlayManager;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.MeridianResources;
import meridian.util.UserSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays four listener roles at once: compass sensor listener, map responder for load, tap and
 * matrix events, zoom-button listener, and API callback that turns a placemark request into a list
 * of placemarks.
 */
public class SVGMapView extends FrameLayout implements
        SensorEventListener,
        SVGMap.SVGMapResponder,
        ZoomButtonsController.OnZoomListener,
        APIHelper.APIResponseListener<List<Placemark>>
{
    /**
     * Inner map that draws, handles touch and owns the overlay manager; clean() sets it to null,
     * so methods that use it without a null check must not run after clean().
     */
    private SVGMap mapView;
    /**
     * Gets the first look at every touch in dispatchTouchEvent and is shown or hidden as loading
     * and looping change; clean() nulls it.
     */
    private MapButtonsController mapButtonsController;
    /**
     * Overlay marking the current position; whether it is currently inside the overlay manager is
     * tracked by trackingAdded.
     */
    private TrackingDot trackingDot;
    /**
     * Created by onMapLoading only while the view is shown; a non-null dialog when loading ends is
     * what triggers the posted code that shows the controls and starts the loopers again.
     */
    private ProgressDialog spinner;
    /**
     * Survives overlay rebuilds because buildAnnotations clears system overlays except this one
     * and the tracking dot.
     */
    private DestinationButton destinationButton;
    private ImageView watermark;
    /**
     * Lazily created cache from placemark type to recolored icon; its bitmaps are recycled in
     * clean().
     */
    private Map<String, Drawable> tintedIcons;

    /**
     * Sits on top of every other child and hides the map; it fades in when a load starts and fades
     * out and is set GONE after a successful load.
     */
    private View mapTransitionCurtain;
    private APIHelper api;
    private MapInfo map;
    /**
     * Set by start() and cleared by stop(); onMapLoaded restarts the loopers only while it is
     * true, so a load finishing after stop() does not resume drawing.
     */
    private boolean canRestart;
    private MapViewListener listener;
    /**
     * Heading in degrees last applied to the map; a new average must differ from it by more than 3
     * degrees before the map is rotated again.
     */
    private float lastHeading = 0.0f;
    private boolean useHeading;
    private boolean allowControls = true;
    /**
     * Mirrors whether trackingDot is in the overlay manager, so the dot is added at most once and
     * only removed when present; setMap resets it because clearAllOverlays removes the dot.
     */
    private boolean trackingAdded;
    /**
     * Decides in setStep whether the destination button appears on the last step; DEFAULT unless
     * setPopupMode changes it.
     */
    private MeridianSDKDirectionsFragment.MeridianDirectionsPopupMode popupMode = MeridianSDKDirectionsFragment.MeridianDirectionsPopupMode.DEFAULT;

    /**
     * True when the app info is flagged as standard UI; gates both the placemark request in setMap
     * and storing fetched placemarks in processAPIResponse.
     */
    private boolean postAppData() {
        return App.getCurrent().info.isStandardUI;
    }

    /** Returns the placemarks on the current map */
    private List<Placemark> getMapPlacemarks() {
        // Requires map to be set, since its id is read.
        return App.getCurrent().getPlacemarksForMapId(map.id);
    }

    // Duration in ms that we should treat cached placemark information as fresh.
    private final static long MAX_PLACEMARK_AGE = Dev.DEBUG ? 30 * 1000 : 20 * 60 * 1000;

    /**
     * Queued by setStep and run once, then cleared, on the UI thread after the next successful map
     * load; a second setStep before that load replaces the earlier action.
     */
    private Runnable afterMapLoadRunnable;
    /**
     * Holds the most recent compass events; its capacity equals MAX_REMEMBERED_HEADING, and
     * addToHeadingMemory drops the oldest before adding so the queue never overflows.
     */
    private ArrayBlockingQueue<SensorEvent> headingMemory = new ArrayBlockingQueue<SensorEvent>(10);
    private static final int MAX_REMEMBERED_HEADING = 10;
    /**
     * Milliseconds; averageHeading multiplies it by 1,000,000 to compare with nanosecond sensor
     * timestamps, so only events from the last second count.
     */
    private static final long MAX_HEADING_AGE = 1000;
    /**
     * In meters: the dot is shown only while the smaller side of the location bounds, converted
     * with map.unitsPerMeter, is below this.
     */
    private static final int MIN_UNCERTAINTY = 80;
    /**
     * Keeps start() from registering the receiver twice and stop() from unregistering one that is
     * not registered, which Context.unregisterReceiver rejects with an IllegalArgumentException.
     */
    private boolean locationUpdatedReceiverRegistered = false;
    /**
     * Five minutes in milliseconds; a fix at least this old hides the tracking dot.
     */
    private static final long MAX_LOCATION_AGE = 5 * 60 * 1000L;
    
    // Setting for showing debug information on SVGMapView.
    private static final boolean ALLOW_SVG_MAP_VIEW_DEBUG = false;
    // Initializes tag for debugging purposes.
    private static final String SVG_MAP_VIEW_DEBUG_TAG = "SVGMapView";
    // Broadcast intent receiver to receive broadcast from location update.
    private BroadcastReceiver locationUpdatedReceiver;

    /**
     * Forwards the color to the inner map, not to this frame, so it needs mapView to exist; the
     * constructor calls it only after creating mapView.
     */
    @Override
    public void setBackgroundColor(int newColor) {
        mapView.setBackgroundColor(newColor);
    }

    /**
     * Builds the child views and wires their callbacks; the addView order sets the drawing order,
     * with the map at the bottom, then the watermark and optional label, and the curtain last so
     * it covers everything until the first load completes.
     */
    public SVGMapView(Context context, AttributeSet attrs) {
        super(context,attrs);
        api = new APIHelper(context);
        mapView = new SVGMap(context);
        // Registers this view for the map's loading, tap, matrix and looping callbacks.
        mapView.setResponder(this);
        mapTransitionCurtain = new View(context);
        // Starts visible so nothing of the map shows before onMapLoaded fades the curtain out.
        mapTransitionCurtain.setVisibility(View.VISIBLE);
        int secondaryColor = App.getCurrent().theme.getSecondaryColorTinted();
        setBackgroundColor(secondaryColor);
        destinationButton = new DestinationButton(getContext(), null);
        destinationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when no listener is set.
                if(listener != null) {
                    listener.onMapViewDestinationButtonClick();
                }
            }
        });
        // Stays hidden until setStep decides to show it for a last step.
        destinationButton.setVisibility(GONE);

        // Add the map buttons
        mapButtonsController = new MapButtonsController(mapView);
        // Zoom button presses arrive in onZoom.
        mapButtonsController.setOnZoomListener(this);

        // Add the tracking dot
        trackingDot = new TrackingDot(context);

        watermark = new ImageView(context);
        watermark.setImageDrawable(context.getResources().getDrawable(R.drawable.mr_map_watermark));
        watermark.layout(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        watermark.setPadding(10, 10, 10, 10);

        TextView sdkVersion = null;
        // The label is created only when the user setting asks for it, and is then pinned to the
        // top-left corner.
        if (UserSettings.shouldDisplayBuildSDKBuildNumber(context)) {
            sdkVersion = new TextView(context);
            sdkVersion.setText("1.1.0.1");
            sdkVersion.layout(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        // The map fills the whole frame.
        addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pinned to the top-right corner over the map.
        addView(watermark, new FrameLayout.LayoutParams(watermark.getWidth(), watermark.getHeight(), android.view.Gravity.RIGHT | android.view.Gravity.TOP));
        if (sdkVersion != null)
            addView(sdkVersion, new FrameLayout.LayoutParams(sdkVersion.getWidth(), sdkVersion.getHeight(), android.view.Gravity.LEFT | android.view.Gravity.TOP));
        // Added last so it is drawn over the map, watermark and label.
        addView(mapTransitionCurtain, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Every matching broadcast just re-evaluates the tracking dot; it is registered in start()
        // and unregistered in stop().
        locationUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCurrentLocationChanged();
            }
        };
    }

    /**
     * Returns null after clean().
     */
    public MapButtonsController getMapButtonsController() {
        return mapButtonsController;
    }

    public OverlayManager getOverlayManager() {
        return mapView.getOverlayManager();
    }

    /**
     * Turning controls off hides the buttons at once; turning them on shows nothing now, the
     * buttons reappear at the next load completion or looping change.
     */
    public void setAllowControls(boolean allow) {
        allowControls = allow;
        if(!allow && mapButtonsController != null) mapButtonsController.setVisible(false);
    }

    /**
     * Only affects touches the buttons controller has not already consumed in dispatchTouchEvent.
     */
    public void setAllowTouch(boolean allow) {
        mapView.setShouldHandleTouch(allow);
    }

    /**
     * Zooms the map to fit a particular area. Can be used to make beautiful animated map transitions.
     *
     * @param rectOnMap The rectangle on the map where the visible area of the map is to be terminated. Pass map.getBounds() to fit the entire map.
     * @param orientation The angle (in degrees) to rotate the map to apply to the map at the end of this zoom operation.
     * @param duration The length of time this operation should take in milliseconds, or 0 or less to allow an immediate jump.
     */
    public void zoomTo(RectF rectOnMap, float orientation, int duration) {
        if(duration <= 0) mapView.zoomToRect(rectOnMap, orientation, false);
        mapView.zoomToRect(rectOnMap, orientation, duration);
    }

    /**
     * Replaced by each call; clean() sets it back to null, after which every signal method does
     * nothing.
     */
    public final void setMapViewListener(MapViewListener mapViewListener) {
        this.listener = mapViewListener;
    }

    /**
     * Returns whether the listener consumed the click, false with no listener; in map mode 1 a
     * true result stops the default zoom into the placemark's group.
     */
    private final boolean signalPlacemarkClick(Placemark placemark) {
        return (listener != null) ? listener.onMapViewPlacemarkClick(placemark) : false;
    }
    private final void signalAbortCompass(){
        if (listener != null){
                listener.onMapViewAbortCompass();
            }
    }

    private final void signalMapTapped(float mapX, float mapY) {
        if(listener != null) {
            listener.onMapViewClick(mapX, mapY);
        }
    }

    private final void signalMapMatrixChanged(Matrix newMatrix) {
        if(listener != null) {
            listener.onMapMatrixChanged(newMatrix);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }
    /**
     * Stores each event, recomputes the averaged heading and rotates the map over 300 ms to the
     * negated heading in radians, but only when it moved more than 3 degrees: with a last heading
     * of 90, an average of 92 leaves the map alone while 94 rotates it and stores 94.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events arriving before a map is set, or after clean(), are ignored.
        if(map != null && mapView != null) {

            addToHeadingMemory(event);

            float heading = averageHeading();
            //doing a comparison rather than != to save on precision / floating point errors
            if(Math.abs(heading - lastHeading) > 3) {
                mapView.adjustRotation((float)Math.toRadians(-heading), 300);
                lastHeading = heading;
            }

        }
    }

    /**
     * Called after each successful load so readings averaged against the previous map's north are
     * not reused.
     */
    private void clearHeadingMemory() {
        if (this.headingMemory != null) {
            this.headingMemory.clear();
        }
    }

    /**
     * Drops the oldest reading when the queue is full, since ArrayBlockingQueue.add throws
     * IllegalStateException on a full queue.
     */
    private void addToHeadingMemory(SensorEvent e) {
        if (this.headingMemory == null) this.headingMemory = new ArrayBlockingQueue<SensorEvent>(MAX_REMEMBERED_HEADING);
        if (this.headingMemory.size() >= MAX_REMEMBERED_HEADING) this.headingMemory.poll();
        this.headingMemory.add(e);
    }

    /**
     * Returns the circular mean of the fresh compass readings in [0, 360), after correcting each
     * by the local magnetic declination and the map's north offset, or 0 with no fresh readings.
     * Summing sines and cosines keeps readings across the 0/360 seam together: 350 and 10 give a
     * sine sum of 0 and a positive cosine sum, so the mean is 0, not the 180 a plain average would
     * give.
     */
    private float averageHeading() {
        if (this.headingMemory == null) {
            return 0.0f;
        }

        int readings = 0;
        double sinSum = 0.0;
        double cosSum = 0.0;
        float [] mapCenter = new float[] { map.width / 2, map.height / 2 };
        LocationHelper.mapXYToLatLng(mapCenter, map);
        Location currentLocation = LocationHelper.getCurrentLocation2(getContext());
        
        // Falls back to the map center when there is no cached location.
        if (currentLocation == null) {
        	currentLocation = new Location("");
        	currentLocation.setLatitude(mapCenter[0]);
        	currentLocation.setLongitude(mapCenter[1]);
        }
        
        // Declination is taken at zero altitude for the current time and the current or fallback
        // position.
        GeomagneticField gmf = new GeomagneticField((float)currentLocation.getLatitude(), (float)currentLocation.getLongitude(), 0.0f, System.currentTimeMillis());
        // The subtracted value combines the negated declination with the map's north offset: with
        // a reading of 100, a declination of 5 and map.north of 30, it is -5 + 330 = 325, so the
        // angle used is -225 degrees, which the final normalization turns into 135.
        float declination = -gmf.getDeclination();
        if(this.map != null) {
            declination += (360 - this.map.north) % 360;
        }
        // Sensor timestamps count nanoseconds from boot from API 17 on, as System.nanoTime before.
        long currentTime = Build.VERSION.SDK_INT >= 17 ? SystemClock.elapsedRealtimeNanos() : System.nanoTime();
        for(SensorEvent e : this.headingMemory) {
            // Readings older than one second are skipped but stay queued until newer ones push
            // them out.
            if(currentTime - e.timestamp <= MAX_HEADING_AGE * 1000000L) {
                readings++;
                double angle = Math.toRadians(e.values[0] - declination);
                sinSum += Math.sin(angle);
                cosSum += Math.cos(angle);
            }
        }
        if (readings > 0) {
            // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps that to
            // [0, 360), so -45 becomes 315.
            return (float) ((Math.toDegrees(Math.atan2(sinSum, cosSum)) + 360.0) % 360.0);
        } else {
            // With no fresh reading the caller sees 0 and rotates toward 0 if the last heading
            // differed by more than 3 degrees.
            return 0.0f;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Buttons are hidden when the view leaves the window; they return through a later load or
        // looping change.
        if(mapButtonsController != null) mapButtonsController.setVisible(false);
    }

    /**
     * A two-finger gesture tells the listener to stop compass rotation; the event then goes to the
     * buttons controller, and the map's touch handling sees it only when the controller does not
     * consume it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        //Tell the map to abort compass stuff if we've got multitouch
        if(event.getPointerCount() == 2) {
            signalAbortCompass();
        }

        return (mapButtonsController.onTouch(this, event)) ?
                true : super.dispatchTouchEvent(event);
    }

    /**
     * Loads a new map: clears every overlay, stores and loads the map, re-evaluates the dot, and
     * requests placemarks if none are cached. A null map, or one whose id equals the current id
     * ignoring case, changes nothing, so the load callbacks are not repeated for the same map.
     */
    public void setMap(MapInfo newMap) {

        // Skip a null map, and skip reloading the map that is already shown
        if (newMap != null && (this.map == null || !this.map.id.equalsIgnoreCase(newMap.id))) {
            mapView.getOverlayManager().clearAllOverlays();
            // The dot went with the overlays; setLocation puts it back when the fix is on the new map.
            trackingAdded = false;
            this.map = newMap;
            mapView.setMap(this.map);
            // Runs after the map is replaced so the location bounds are computed against the new
            // map.
            setLocation(false);

            // The request is made only in standard UI mode and only when no placemarks for this
            // map are cached; the reply flows through processAPIResponse and then apiResponse.
            if (postAppData() && getMapPlacemarks().size() == 0) {

                printLog("Loading Placemarks!");
                // The request string doubles as the key for isActive, so the same app and map id
                // are not requested twice while one request is pending.
                String apiString = String.format("placemarks?id=%s&map_id=%s&related=true", App.getCurrent().info.id, map.id);
                if(!api.isActive(apiString)) {
                    try {
                        // Asynchronously call the API. Our return type will be List<PlaceMark>
                        api.asyncCall(apiString, this);
                    } catch (APIHelper.APIDuplicateCallsError e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Has an empty body, so every call to it in this class does nothing.
     */
    private void printLog(String log) {
    }


    /**
     * Stops drawing while a map loads; when the view is visible it fades the curtain in and shows
     * the progress dialog, otherwise no dialog is created and the later completion callbacks skip
     * their control restore.
     */
    @Override
    public void onMapLoading() {
        printLog("Loading map!");
        // stop map looper
        printLog("Stoping the loopers");
        mapView.stopLoopers();
        if (isShown()) {
            AlphaAnimation a = new AlphaAnimation(0f, 1f);
            mapTransitionCurtain.startAnimation(a);
            mapTransitionCurtain.setVisibility(View.VISIBLE);

            // An existing dialog is reused, dismissed first so show() below displays it afresh
            // with the new message.
            if (spinner == null) {
                spinner = new ProgressDialog(getContext());
            } else {
                spinner.dismiss();
            }
            spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            spinner.setMessage(getContext().getText(R.string.mr_downloading_map));
            spinner.show();
        }
    }

    /**
     * On success the dialog only switches to the parsing message and onMapLoaded finishes the job;
     * on failure the dialog is closed and the controls and loopers are restored, but only if a
     * dialog was showing.
     */
    @Override
    public void onMapCacheloadComplete(boolean success) {
        printLog("Cache Load Complete");
        if (success) {
            if (spinner != null) {
                spinner.setMessage(getContext().getText(R.string.mr_parsing_map));
            }
        } else {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
                // Display the controls only if they are allowed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Controls and loopers stay off while controls are disallowed.
                        if (allowControls){
                            mapButtonsController.setVisible(true);
                            printLog("Starting loopers");
                            mapView.startLoopers();
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirrors the cache callback for a network download: success switches to the parsing message,
     * failure closes the dialog and restores controls and loopers.
     */
    @Override
    public void onMapDownloadComplete(boolean success) {
        printLog("Download Complete");
        if (success) {
            if (spinner != null) {
                spinner.setMessage(getContext().getText(R.string.mr_parsing_map));
            }
        } else {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Display the controls only if they are allowed.
                        if (allowControls){
                            mapButtonsController.setVisible(true);
                            printLog("Starting loopers");
                            mapView.startLoopers();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMapLoaded(boolean success) {
        printLog("map done loading");
        if (success) {
            clearHeadingMemory();
            if(canRestart) {
                printLog("started loopers");
                mapView.startLoopers();
            }
            // The pending step action, the listener call and the annotation rebuild run on the
            // UI thread once the task completes. Anything that touches the controls is posted back to the UI thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs the action queued by setStep once and clears it so a later load does
                    // not repeat the zoom to that step.
                    if (afterMapLoadRunnable != null) {
                        afterMapLoadRunnable.run();
                        afterMapLoadRunnable = null;
                    }

                    if(listener != null) {
                        // The listener sees the map that has just finished loading.
                        listener.onMapChanged(map);
                    }
                    buildAnnotations();
                    // The dialog is still set only if onMapLoading showed it and no failure
                    // callback closed it.
                    if (spinner != null) {
                        spinner.dismiss();
                        spinner = null;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Display the controls only if they are allowed.
                                if (allowControls) {
                                    mapButtonsController.setVisible(true);
                                    printLog("Start loopers");
                                    mapView.startLoopers();
                                }
                            }
                        });
                    }
                }
            } .execute();

            // Start the fade out from the curtain's current alpha.
            float fromAlpha = 1f;
            Animation oldAnim = mapTransitionCurtain.getAnimation();
            // Only an unfinished fade-in with a positive duration is cleared; otherwise the
            // fade-out starts fully opaque.
            if(oldAnim != null && !oldAnim.hasEnded() && oldAnim.getDuration() > 0) {
                fromAlpha = oldAnim.getInterpolator().getInterpolation((System.currentTimeMillis() - oldAnim.getStartTime()) / oldAnim.getDuration());
                mapTransitionCurtain.clearAnimation();
            }

            AlphaAnimation a = new AlphaAnimation(fromAlpha, 0f);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE once the fade ends stops the curtain from being drawn over the
                    // map.
                    mapTransitionCurtain.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mapTransitionCurtain.startAnimation(a);
            return;
        }

    }

    /**
     * Parses the placemark reply into a list; a reply that is not a JSON array, or a JSON error
     * while building placemarks, is reported as an unexpected result.
     */
    @Override
    public List<Placemark> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
        JSONArray results = response.toJSONArray();
        if (results == null){
            throw new APIHelper.APIUnexpectedResultException();
        }

        try {
            // Build a standard list of placemarks.
            ArrayList<Placemark> newPlacemarks = new ArrayList<Placemark>();
            for (JSONObject placemark: Json.objects(results)) {
                newPlacemarks.add(new Placemark(placemark));
            }

            // Map new placemarks | whole data set back into App.
            if (postAppData()) {
                App.getCurrent().addPlacemarks(newPlacemarks);
            }

            // TODO: This is a kinda wonky. Look into ways of 
            // consilidating it.
            if(App.getCurrent() != null && App.getCurrent().mapMode == 1) {
                map.getPlacemarkGroup();
            }

            // This is our return. The list of new placemarks.
            return newPlacemarks;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIHelper.APIUnexpectedResultException();
        }
    }

    /**
     * A cached reply counts as fresh when its age is within MAX_PLACEMARK_AGE, which is 30 seconds
     * in debug builds and 20 minutes otherwise.
     */
    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, List<Placemark> result) {
        return (response.getAge() <= MAX_PLACEMARK_AGE);
    }

    /**
     * Rebuilds overlays and requests layout whether or not the request succeeded, then reports the
     * success flag back to the helper.
     */
    @Override
    public boolean apiResponse(APIHelper.APIResponse response, List<Placemark> result) {
        buildAnnotations();
        requestLayout();
        return response.didSucceed();
    }

    /**
     * Destroys existing annotations and rebuilds them based on the current Placemark list.
     * This is called whenever we receive updated annotations from the server, or the map is switched.
     */
    public void buildAnnotations() {
        if(mapView != null) {
            OverlayManager overlayManager = mapView.getOverlayManager();
            // Leaves the tracking dot and destination button in place so a rebuild does not hide
            // them.
            overlayManager.clearSystemOverlaysExcept(trackingDot, destinationButton);

            List<Placemark> newPlacemarkList = getMapPlacemarks();
            if(App.getCurrent().standardUI) {
                float minZoom = mapView.getTouchOptions().getMinScale();
                float maxZoom = mapView.getTouchOptions().getMaxScale();
                final PlacemarkGroup pg;
                // Uses the measured size, so before the first measure pass this rectangle is
                // empty.
                RectF screenRectInMapSpace = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
                // With no placemarks for this map no overlay is added in standard UI mode.
                if(App.getCurrent() != null && newPlacemarkList != null && newPlacemarkList.size() > 0) {
                    switch(App.getCurrent().mapMode) {
                        case 0:
                            for(final Placemark placemark : newPlacemarkList) {
                                // Placemarks flagged hideOnMap, those of type "generic" and types
                                // without an icon bitmap get no overlay.
                                if(placemark.hideOnMap) continue;
                                Drawable icon;
                                if((!placemark.type.equals("generic")) && (icon = tintedIconForPlacemarkType(placemark.type)) != null) {
                                    PlacemarkIconView pil = null;
                                    View returnedView = null;
                                    if (App.getCurrent().mapMode == 0) {
                                        pil = new PlacemarkIconView(getContext(), placemark, icon);
                                        returnedView = pil;
                                    } else {
                                        int color = App.getCurrent().theme.secondaryColor;

                                        String labelText;
                                        if (placemark.name != null) {
                                            labelText = placemark.name;
                                        } else {
                                            // TODO: Localize label based on type.
                                            labelText = placemark.type;
                                        }

                                        BubblePlacemarkView bubbleView = new BubblePlacemarkView(getContext(), labelText, icon, color);
                                        returnedView = bubbleView;
                                    }
                                    int left = Math.round(placemark.x);
                                    int top = Math.round(placemark.y);
                                    // All four position and size fields start at Integer.MIN_VALUE
                                    // as an unset marker, letting the listener fill any of them;
                                    // whatever it leaves unset becomes WRAP_CONTENT and the
                                    // placemark's rounded coordinates, so a placemark at (120.6,
                                    // 40.2) lands at x 121, y 40.
                                    final MeridianSDKOverlayLayoutParams mrlp = new MeridianSDKOverlayLayoutParams(
                                            Integer.MIN_VALUE,
                                            Integer.MIN_VALUE,
                                            Integer.MIN_VALUE,
                                            Integer.MIN_VALUE,
                                            MeridianSDKOverlayLayoutParams.CenterMode.CENTER, true, false,
                                            MeridianSDKOverlayLayoutParams.ScaleMode.FROM_MAX, 0, 0);
                                    View v = returnedView;
                                    if (listener != null) {
                                        // Let our consumer test the placemark to see if they want to attach a different view.
                                        View newView = listener.overlayForPlacemark(placemark, returnedView, mrlp);
                                        v = (returnedView = newView);
                                    }
                                    
                                    if (v != null) {
                                        // Fill in whatever the listener left unset.
                                        if (mrlp.width == Integer.MIN_VALUE) mrlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        if (mrlp.height == Integer.MIN_VALUE) mrlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        if (mrlp.x == Integer.MIN_VALUE) mrlp.x = left;
                                        if (mrlp.y == Integer.MIN_VALUE) mrlp.y = top;

                                        // The click listener goes on whichever view is finally
                                        // used, replacement views included.
                                        v.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                signalPlacemarkClick(placemark);
                                            }
                                        });

                                        overlayManager.addSystemOverlay(v, mrlp);
                                    }
                                }
                            }
                            break;
                        case 1:
                            pg = map.getPlacemarkGroup();
                            // The group receives the screen rectangle, zoom limits, a shared click
                            // handler and the listener, and adds its overlays itself.
                            pg.addToOverlayManager(overlayManager, getContext(), screenRectInMapSpace, maxZoom, minZoom, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tapped placemark comes from the overlay's layout params;
                                    // views without one are ignored.
                                    MeridianSDKOverlayLayoutParams params = (MeridianSDKOverlayLayoutParams) v.getLayoutParams();
                                    if (params != null && params.associatedPlacemark !=null) {
                                        Placemark placemark = (Placemark) params.associatedPlacemark;

                                        // When the listener consumes the click, the default zoom
                                        // is skipped.
                                        if (signalPlacemarkClick(placemark)) {
                                            return;
                                        }

                                        PlacemarkGroup pg = map.getPlacemarkGroup().getExistingGroupForPlacemark(placemark);
                                        // Zooms only when the tapped placemark heads its own
                                        // group.
                                        if (pg != null && mapView != null && pg.placemark == placemark) {
                                            // Only groups covering at least a fifth of the map
                                            // area are zoomed to: on a 1000 by 800 map that means
                                            // an area of 160000 or more.
                                            if (pg.getArea() >= (map.width * map.height * 0.2)) {
                                                mapView.zoomToRect(pg.getBounds(), mapView.getCurrentRotation(), true);
                                            }
                                        }
                                    }
                                }
                            }, listener);
                            break;
                    }
                }
            } else {
                // Uses the visible-placemark list rather than the full one, and ignores the map
                // mode.
                List<Placemark> annotationLabels = App.getCurrent().getVisiblePlacemarksForMapId(map.id);
                for(final Placemark placemark : annotationLabels) {
                    PlacemarkLabel label = new PlacemarkLabel(getContext());
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(v instanceof PlacemarkLabel) {
                                PlacemarkLabel self = (PlacemarkLabel) v;
                                signalPlacemarkClick(self.getPlacemark());
                            }
                        }
                    });
                    
                    label.setPlacemark(placemark);
                    ViewGroup.LayoutParams p = label.getLayoutParams();
                    // The overlay takes the label's current layout size and the placemark's
                    // coordinates truncated to integers, then is centered on the label's own
                    // center point.
                    MeridianSDKOverlayLayoutParams mrlp = new MeridianSDKOverlayLayoutParams((int)placemark.x, (int)placemark.y, p.width, p.height, MeridianSDKOverlayLayoutParams.CenterMode.CENTER_POINT, false, false); 
                    mrlp.setCenter(label.getCenterX(), label.getCenterY());
                    overlayManager.addSystemOverlay(label, mrlp);
                }
            }
        }
    }

    /**
     * Returns a white version of the icon for this type, built once and cached: the icon is drawn
     * one pixel lower, its painted pixels are filled white with SRC_IN, and the original is drawn
     * on top at alpha 166 of 255, leaving a light rim along the bottom edge. Types without a
     * bitmap return null and are not cached, so they are looked up again on every call.
     */
    private Drawable tintedIconForPlacemarkType(String type) {
        if(tintedIcons == null) tintedIcons = new HashMap<String, Drawable>();
        Drawable icon = tintedIcons.get(type);

        // If the icon wasn't in the cache, recolor it
        if(icon == null) {
            Bitmap blackIcon = MeridianResources.getBitmapForIcon(getContext(), type);
            // Skip types that have no icon bitmap
            if(blackIcon != null) {
                Bitmap whiteIcon = Bitmap.createBitmap(blackIcon.getWidth(), blackIcon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overtop = new Canvas(whiteIcon);

                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setAlpha(166);

                // Draw the icon offset one pixel downwards
                Paint p2 = new Paint(Paint.FILTER_BITMAP_FLAG);
                overtop.drawBitmap(blackIcon, 0, 1, p2);

                // Fill the icon in with white
                overtop.drawColor(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

                // Draw the original icon translucently on top
                overtop.drawBitmap(blackIcon, 0, 0, p);

                icon = new BitmapDrawable(getResources(), whiteIcon);
                // The source bitmap is recycled here, so it must belong to this call alone.
                blackIcon.recycle();
                tintedIcons.put(type, icon);
            }
        }
        return icon;
    }


    /********* Run and clean *********/
    public void start() {
        printLog("Start Called");
        tryToChangeViewPagers(true);

        if (mapView != null) {
            printLog("Starting Loopers");
            mapView.startLoopers();
            canRestart = true;
        }

        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach the receiver.
        intentFilter.addAction("meridian.LocationUpdated");

        if (locationUpdatedReceiverRegistered == false && locationUpdatedReceiver != null) {
            locationUpdatedReceiverRegistered = true;
            getContext().registerReceiver(locationUpdatedReceiver, intentFilter);
        }

        setLocation(false);
    }

    /**
     * Walks every ancestor up to the root; getMethod finds only public methods, and ancestors
     * without the method, or whose call fails, are skipped silently.
     */
    private void tryToChangeViewPagers(boolean enable) {
        // Calls setDisableCustomTouchHandling on every parent that has it,
        // looked up by reflection.
        ViewParent viewParent = this.getParent();
        while(viewParent != null) {
            try {
                Method m = viewParent.getClass().getMethod("setDisableCustomTouchHandling", boolean.class);
                m.invoke(viewParent, new Object[] {enable});
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            viewParent = viewParent.getParent();
        }
    }

    public boolean isRunning() {
        return mapView.isLooping();
    }

    /**
     * Drops the listener, turns heading off without touching rotation, and releases the buttons,
     * dialog, inner map and cached icon bitmaps. It does not unregister the location receiver, so
     * stop() is still needed for that.
     */
    public void clean() {
        printLog("Cleaned!");
        listener = null;
        // Runs while mapView still exists; with resetRotation false it only unregisters the sensor
        // listener.
        setUseHeading(false, false);

        if (mapButtonsController != null) {
            mapButtonsController.cleanup();
            mapButtonsController = null;
        }
        if (spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
        if (mapView != null) {
            // The responder is cleared first so no load or looping callback reaches this view
            // while the map is being torn down.
            mapView.setResponder(null);
            mapView.stopLoopers();
            mapView.getOverlayManager().clearAllOverlays();
            mapView.clearCache();
            removeView(mapView);
            mapView = null;
        }
        if(tintedIcons != null) {
            // Recycle the tinted icon bitmaps
            for(Drawable icon : tintedIcons.values()) {
                // Every cached value is a BitmapDrawable created in tintedIconForPlacemarkType;
                // already recycled bitmaps are skipped.
                Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
                if(!bitmap.isRecycled())
                    bitmap.recycle();
            }
            tintedIcons = null;
        }
    }

    /**
     * Undoes start(): re-enables ancestor touch handling, blocks restarts after loads, closes the
     * dialog, stops the loopers, clears the map cache and unregisters the receiver if registered.
     * The listener and map are kept, so start() can follow.
     */
    public void stop() {
        tryToChangeViewPagers(false);
        printLog("Stop called");
        canRestart = false;

        if(spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
        if(mapView != null) {
            printLog("Stopping loopers");
            mapView.stopLoopers();
            mapView.clearCache();
        }

        if (locationUpdatedReceiver != null && locationUpdatedReceiverRegistered) {
            locationUpdatedReceiverRegistered = false;
            getContext().unregisterReceiver(locationUpdatedReceiver);
        }
    }

    /** Map Controls **/
    @Override
    public void onVisibilityChanged(boolean visible) { }
    @Override
    public void onZoom(boolean zoomIn) {
        if(zoomIn) {
            mapView.zoomIn(1.6f);
        } else {
            mapView.zoomOut(0.6f);
        }
    }


    public void setPopupMode(MeridianSDKDirectionsFragment.MeridianDirectionsPopupMode mode) {
        this.popupMode = mode;

    }
    /**
     * Shows a direction step: resolves its map through the listener, which must be set, places or
     * hides the destination button, and queues a zoom to the step. If the step's map differs from
     * the shown one, the map is switched and the zoom waits for its load; otherwise it runs at
     * once. A step whose map the listener cannot resolve is ignored.
     */
    public void setStep(final DirectionStep step, boolean recenter) {
        if(step == null) return;
        MapInfo mapInfo = this.listener.mapForIdentifier(step.mapId());
        if(mapInfo != null) {
            OverlayManager om = mapView.getOverlayManager();
            // Removing the button first means each call adds it at most once.
            om.removeOverlay(this.destinationButton);
            // The button is considered only for the last step, when no map is shown yet or the
            // destination lies on the step's map.
            if(step.isLastStep() && (this.map == null || step.destination.mapId.equals(mapInfo.id))) {
                switch(popupMode) {
                case DEFAULT:
                    this.destinationButton.useDefault = true;
                    this.destinationButton.setDestination(step.destination);
                	Placemark p = this.destinationButton.getDestination();
                	destinationButton.setVisibility(VISIBLE);
                	ViewGroup.LayoutParams l = this.destinationButton.getLayoutParams();
                	MeridianSDKOverlayLayoutParams tl = new MeridianSDKOverlayLayoutParams((int) p.x, (int) p.y, l.width, l.height, MeridianSDKOverlayLayoutParams.CenterMode.CENTER_BOTTOM, false, false);
                    om.addSystemOverlay(this.destinationButton, tl, true);
                	break;
                case DISABLED:
                	this.destinationButton.setVisibility(GONE);
                    break;
                case NODEFAULT:
                    this.destinationButton.useDefault = false;
                    this.destinationButton.setDestination(step.destination);
                    // In NODEFAULT mode the button is shown only when the destination has a
                    // non-empty image URI.
                    if(step.destination.imageUri != null && step.destination.imageUri.length() > 0) {
                    	p = this.destinationButton.getDestination();
                    	destinationButton.setVisibility(VISIBLE);
                    	l = this.destinationButton.getLayoutParams();
                    	tl = new MeridianSDKOverlayLayoutParams((int) p.x, (int) p.y, l.width, l.height, MeridianSDKOverlayLayoutParams.CenterMode.CENTER_BOTTOM, false, false);
                    	om.addSystemOverlay(this.destinationButton, tl, true);
                    } else {
                    	this.destinationButton.setVisibility(GONE);
                    }
                    break;
                }
            } else {
            	this.destinationButton.setVisibility(GONE);
            }
            // The zoom to the step has to wait until the step's map is loaded. It runs right away
            // only when that map is already shown.
            this.afterMapLoadRunnable = new Runnable() {
                @Override
                public void run() {
                    zoomToRectWithHeading(step.getStepRect(), step.getStepRotation());
                    mapView.setStep(step);
                }
            };
            if (map == null || !map.id.equalsIgnoreCase(mapInfo.id)) {
                // setMap clears all overlays, so a visible destination button is added again right
                // after.
                setMap(mapInfo);
                if (this.destinationButton.getVisibility() == VISIBLE) {
                    Placemark dp = this.destinationButton.getDestination();
                    ViewGroup.LayoutParams dl = this.destinationButton.getLayoutParams();
                    om.addSystemOverlay(this.destinationButton, new MeridianSDKOverlayLayoutParams((int) dp.x, (int) dp.y, dl.width, dl.height, MeridianSDKOverlayLayoutParams.CenterMode.CENTER_BOTTOM, false, false), true);
                }
            } else {
                // The map is already shown, so no load callback will come; the action runs now and
                // is cleared.
                this.afterMapLoadRunnable.run();
                this.afterMapLoadRunnable = null;
            }
        }
    }

    /*
        Animated zoom to the given rect with the given heading
     */
    public void zoomToRectWithHeading(RectF rect, float heading) {
        mapView.zoomToRect(rect, heading, true);
    }

    public float getMapRotation() {
        return mapView.getCurrentRotation();
    }

    public void setMapRotation(float rotation) {
        mapView.adjustRotation(rotation);
    }

    /**
     * Does nothing when the flag is unchanged. Enabling registers this view for the orientation
     * sensor at game rate; disabling unregisters it, resets lastHeading and, if asked, turns the
     * map back to the current step's rotation over 1000 ms.
     */
    public  void setUseHeading(boolean useHeading, boolean resetRotation) {
        if (this.useHeading != useHeading) {
            this.useHeading = useHeading;

            // Hook up / disconnect from compass if using heading.
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

            // The orientation sensor's first value is the azimuth in degrees, which averageHeading
            // reads.
            Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (useHeading) {
                sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.unregisterListener(this);
                lastHeading = 0.0f;
                if (resetRotation == true) {
                    // When we stop using heading and we still have a current step, let's set
                    // the map rotation back to that step's rotation.
                    DirectionStep currentStep = mapView.getStep();
                    if (currentStep != null) {
                        mapView.adjustRotation(currentStep.getStepRotation(), 1000);
                    }
                }
            }
        }
    }

    /**
     * Zooms to the current location's bounds, keeping the current rotation; it does nothing
     * without a location or when the location lies off this map, shown by empty bounds.
     */
    public void recenterOnCurrentLocation(boolean allowAnimate) {
        MeridianLocation currentLocation = LocationHelper.getCurrentLocation(null);

        if (currentLocation == null) {
            // If we don't know of the current location, we can't really center on
            // the current location can we?
            return;
        } else {
            RectF locationInTurns = currentLocation.boundsOnMap(map);
            if (! locationInTurns.isEmpty()) {
                RectF screenCenter = new RectF(locationInTurns);
                float currentScale = mapView.getCurrentScale();
                float offsetXOnScreen = 0;
                float offsetYOnScreen = 30;
                screenCenter.offset(offsetXOnScreen / currentScale, offsetYOnScreen / currentScale);
                mapView.zoomToRect(locationInTurns, mapView.getCurrentRotation(), allowAnimate);
            }
        }
    }

    private void onCurrentLocationChanged() {
        setLocation(true);
    }

    /**
     * Decides whether the tracking dot is shown: with no location, a location off this map, a fix
     * at least MAX_LOCATION_AGE old, or an uncertainty of MIN_UNCERTAINTY meters or more, the dot
     * is removed if present; otherwise it is moved to the center of the location bounds and added
     * if needed.
     */
    private void setLocation(boolean isFreshLocationEvent) {
        // Always tries to update the current location every time we get called
        // regardless, since this is called from several places / events.
        MeridianLocation currentLocation = LocationHelper.getCurrentLocation(getContext());
        final OverlayManager overlayManager = mapView.getOverlayManager();


        if (currentLocation == null) {
            if (trackingAdded) {
                trackingAdded = false;
                overlayManager.removeOverlay(trackingDot);
            }
        } else {
            RectF locationInTurns = currentLocation.boundsOnMap(map);

            final boolean locationIsOnThisMap = ! locationInTurns.isEmpty();

            if (locationIsOnThisMap == false || currentLocation.getLocationAge() >= MAX_LOCATION_AGE) {
                // We don't have a valid location. Hide the old one if we have it.
                if (trackingAdded) {
                    trackingAdded = false;
                    overlayManager.removeOverlay(trackingDot);
                }
            } else {

                // The dot sits at the center of the location bounds.
                trackingDot.locationX = locationInTurns.centerX();
                trackingDot.locationY = locationInTurns.centerY();

                RectF locationInTurnsHack = new RectF(locationInTurns);
                // The smaller side of the bounds, in map units, is the uncertainty that is tested
                // below.
                final int width = Math.round(Math.min(locationInTurnsHack.width(), locationInTurnsHack.height()));
                // We have a sufficiently accurate location fix.
                if ((width / map.unitsPerMeter) < MIN_UNCERTAINTY) {
                    ViewGroup.LayoutParams lp = trackingDot.getLayoutParams();
                    MeridianSDKOverlayLayoutParams tlp = new MeridianSDKOverlayLayoutParams((int) trackingDot.locationX, (int) trackingDot.locationY, lp.width, lp.height, MeridianSDKOverlayLayoutParams.CenterMode.CENTER, false, false);
                    // New params are set on every call so a dot that is already added still moves.
                    trackingDot.setLayoutParams(tlp);
                    // Added only once; its drawing cache is built at that first add.
                    if (trackingAdded == false) {
                        trackingAdded = true;
                        trackingDot.setDrawingCacheEnabled(true);
                        trackingDot.buildDrawingCache();
                        overlayManager.addSystemOverlay(trackingDot, tlp);
                    }
                } else {
                    if (trackingAdded) {
                        trackingAdded = false;
                        overlayManager.removeOverlay(trackingDot);
                    }
                }
            }
        }
    }

    /**
     * While the map loops and controls are allowed, the buttons are hidden and then shown again;
     * otherwise they are hidden.
     */
    @Override
    public void onLoopingChanged(boolean isLooping) {
        if(mapButtonsController != null) {
            if(isLooping && allowControls) {
                mapButtonsController.setVisible(false);
                mapButtonsController.setVisible(true);
            } else {
                mapButtonsController.setVisible(false);
            }
        }
    }

    @Override
    public void onMapTapped(float x, float y) {
        signalMapTapped(x, y);
    }

    @Override
    public void onViewTapped(View v) {

    }

    @Override
    public void onMapMatrixChanged(Matrix m) {
        signalMapMatrixChanged(m);
    }

    /**
     * Reads the field once into a local, so the null check and the call use the same map even if
     * clean() runs in between.
     */
    public void triggerLowMemory() {
        final SVGMap mapView = this.mapView;
        if (mapView != null)
            mapView.triggerLowMemory();
    }
}
