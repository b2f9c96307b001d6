/*
 * Shows a pannable, zoomable and rotatable map image with placemark labels, type icons, a tracking
 * dot, an uncertainty circle and route step framing, and animates the change from one map to
 * another. The image, icons and location circle live inside a ScrollZoomView wrapped by a
 * TransformLayout that rotates and scales them, while AnnotationsLayout sits above and places each
 * label by mapping its content point through the scroll zoom and the transform matrix. setMap and
 * setStep feed the state, onLayout sets the minimum zoom and first framing and then posts
 * postLayoutAction, and scroll, zoom, sensor and location callbacks all end in
 * repositionAnnotations. A map change fades a curtain in, swaps the map, waits 250 ms and fades
 * out, with touches ignored throughout; clean() unregisters the location receiver and the heading
 * sensor listener.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.model.AnnotationView;
import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.routing.DirectionStep;
import meridian.util.Dev;
import meridian.util.Geom;
import meridian.util.MeridianResources;

/**
 * Listens to three sources: zoom buttons call onZoom, the scroll view calls the onScrollZoomView
 * methods, and the orientation sensor calls onSensorChanged.
 */
public class MapView extends FrameLayout implements ZoomButtonsController.OnZoomListener, ScrollZoomView.ScrollZoomViewListener, SensorEventListener {
		
	/**
	 * Added on every side of the map content, so every map coordinate is offset by padding in
	 * content space; a placemark at (100,40) sits at (175,115).
	 */
	private static final int DEFAULT_PADDING = 75; // open space around map to which we can pan
	/**
	 * Compared with the smaller side of the location bounds in content pixels; the circle stays
	 * hidden at 60 or less.
	 */
	private static final int MIN_UNCERTAINTY = 60; // show uncertainty circle only if it's bigger than this
	
    private int padding = DEFAULT_PADDING;
	private AnnotationsLayout annotationsLayout;
	private ScrollZoomView scrollView;
	private MapImageView mapImageView;
	private IconsLayout iconsLayout;
	private LocationView locationView;
	private TransformLayout transformLayout;
	private TrackingDot trackingDot;
	private DestinationButton destinationButton;
	private MapButtonsController mapButtonsController;
	
	private MapInfo map;
	private DirectionStep step;
	
	private boolean ignoringInteractionEvents;
	private View mapTransitionCurtain;
	private int curtainColor;
	
	@SuppressWarnings("unused")
	private float initialRotationAngle;
	/**
	 * When true, the orientation sensor drives rotation and scrollToStep does not apply the step
	 * heading.
	 */
	private boolean useHeading;
	
	private MapViewListener listener;
	/**
	 * Keyed by placemark type, so each tinted icon is built once and reused by later
	 * buildAnnotations calls.
	 */
	private Map<String, Drawable> tintedIcons;
	
	/**
	 * Both hold the smaller side of scrollView, so all framing calls use a square viewport.
	 */
	private int viewportWidth, viewportHeight;
	/**
	 * Set by setMap when no step is shown and consumed once by the next onLayout that runs the
	 * framing block.
	 */
	private boolean wantsDisplayFullMap;
	/**
	 * Set through requestLayout(boolean) so the onLayout block reruns even when the size has not
	 * changed.
	 */
	private boolean forceRelayout;
	
	/**
	 * Scratch point reused on every annotation layout to avoid allocation; being static, it is
	 * shared by all instances and holds only values for the current pass.
	 */
	static final float[] pt = new float[2];
	
	public MapView(Context context, AttributeSet attrs) {
		super(context,attrs);
		transformLayout = new TransformLayout(context);
		transformLayout.setClipChildren(false);
		scrollView = new ScrollZoomView(context);
		scrollView.setClipChildren(false);
		scrollView.setMaxZoom(Dev.DENSITY);
		scrollView.setScrollZoomViewListener(this);
		mapImageView = new MapImageView(context);
		annotationsLayout = new AnnotationsLayout(context);
		iconsLayout = new IconsLayout(context);
		// Icons start hidden with hiding set to true; setIconsVisibility fades them in once the
		// zoom passes 0.7.
		iconsLayout.setVisibility(INVISIBLE);
		locationView = new LocationView(context);
		// The location circle and dot stay hidden until setLocation finds bounds for the current
		// map.
		locationView.setVisibility(INVISIBLE);
		trackingDot = new TrackingDot(context);
		trackingDot.setVisibility(INVISIBLE);
		destinationButton = new DestinationButton(getContext(),null);
		destinationButton.setOnClickListener(destinationButtonClickListener);		
		destinationButton.setVisibility(GONE);
		mapTransitionCurtain = new View(context);
		mapTransitionCurtain.setVisibility(GONE);
		
		// Order of addView sets the drawing order: image under icons under the location circle,
		// all scrolled together; annotationsLayout stays outside the transform so labels are
		// placed by hand rather than rotated, and the curtain, added last, covers everything.
		scrollView.addView(mapImageView);
		scrollView.addView(iconsLayout);
		scrollView.addView(locationView);
		transformLayout.addView(scrollView);
		addView(transformLayout);
		addView(annotationsLayout);
		addView(mapTransitionCurtain);
		
		mapButtonsController = new MapButtonsController(this);
		mapButtonsController.setOnZoomListener(this);
		tintedIcons = new HashMap<String,Drawable>();
		
		// Each location broadcast leads to setLocation(true); clean() unregisters this receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.LocationUpdated");
		context.registerReceiver(locationUpdatedReceiver,intentFilter);	
	}
	
	/**
	 * Only used by later setMap, layout and placement calls; content already sized keeps the old
	 * padding until the next setMap.
	 */
	public void overridePadding(int value) {
		this.padding = value;
	}
	
	public MapImageView getMapImageView() {
		return mapImageView;
	}
	
	public MapButtonsController getMapButtonsController() {
		return mapButtonsController;
	}

	public MapViewListener getMapViewListener() {
		return listener;
	}
	
	public void setMapViewListener(MapViewListener value) {
		listener = value;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mapButtonsController!=null) {
			mapButtonsController.setVisible(false);
		}
	}
	
	/**
	 * Turning heading off first unregisters the sensor listener; the unregister is wrapped because
	 * Android throws if the receiver is not registered, for example on a second call.
	 */
	public void clean() {
		setUseHeading(false);
		if (mapButtonsController!=null) mapButtonsController.cleanup();
		mapButtonsController = null;
		if (mapImageView!=null) mapImageView.cleanUp();
		try {
			getContext().unregisterReceiver(locationUpdatedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the flag before requesting layout; onLayout clears it once the framing block has run.
	 */
	private void requestLayout(boolean forceRelayout) {
		this.forceRelayout = forceRelayout;
		super.requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Plain requestLayout calls, such as after placemarks load, skip this block unless the
		// size changed.
		if (forceRelayout || changed) {
			forceRelayout = false;
			viewportWidth = viewportHeight = Math.min(scrollView.getWidth(), scrollView.getHeight());
			mapButtonsController.setVisible(true);
			if (map != null) {
				RectF zoomedOutRect = map.rect();
				// Fits the map rectangle into the scroll view's bounds; the ratio of fitted to
				// real width becomes the minimum zoom, so a 2000-wide map in a 1000-wide view
				// gives 0.5, while a map smaller than the view is capped at 1.
				Geom.resize(zoomedOutRect,Geom.rect(scrollView),false);
				float scale = zoomedOutRect.width()/map.width;
				scrollView.setMinZoom(Math.min(1f, scale));
				if (wantsDisplayFullMap) {
					RectF mapRect = map.rect();
					// Shifts the map rectangle into padded content coordinates before asking the
					// scroll view to show it all.
					mapRect.offset(padding,padding);
					scrollView.scrollRectToVisible(mapRect,false,viewportWidth,viewportHeight);
					wantsDisplayFullMap = false;
				}
			}
			// Posted so annotations and location are placed after this layout pass, when the
			// scroll view has its final size.
			post(postLayoutAction);
			if (ScrollZoomView.SUPERFUN_DEBUGGING) System.out.println("MAP VIEW LAYOUT at "+(right-left));
			if (listener!=null) listener.onMapViewLayout();
		}
	}
	
	// ignore touch events while a map transition is running
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result;
		if (ignoringInteractionEvents) {
			result = false;
		} else {
			if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
				// on touch down, clear any hit placemark
				PlacemarkLabel.hitPlacemark = null;
			}
			// The buttons controller sees each event first; when it consumes one, child views
			// never receive it.
			result = mapButtonsController.onTouch(this,event);
			if (!result) {
				result = super.dispatchTouchEvent(event);
			}
		}
		return result;
	}
	
	private GetPlacemarksTask getPlacemarksTask;

	/**
	 * Loads placemarks for one map off the UI thread; onPostExecute runs on the UI thread and a
	 * null list counts as failure.
	 */
	private class GetPlacemarksTask extends AsyncTask<MapInfo,Void,List<Placemark>> {
		private String mapId;
		protected List<Placemark> doInBackground(MapInfo... maps) {
			MapInfo map = maps[0];
			mapId = map.id;
			return Placemark.getPlacemarksForMap(map);
		}
		protected void onPostExecute(final List<Placemark> newPlacemarks) {
			if (newPlacemarks!=null) {
				placemarksRequestComplete(newPlacemarks,mapId);
			} else {
				placemarksRequestFailed();
			}
		}
	}
	
	/**
	 * Placemarks are stored in App only in standard UI mode; buildAnnotations then reads them back
	 * from App by map id.
	 */
	private void placemarksRequestComplete(List<Placemark> newPlacemarks, final String mapId) {
		if (postAppData()) {
			App app = App.getCurrent();
			app.addPlacemarks(newPlacemarks);
		}
		buildAnnotations();
		requestLayout();
		getPlacemarksTask = null;
	}
	
	private void placemarksRequestFailed() {
		getPlacemarksTask = null;
	}

	private boolean postAppData() {
		App app = App.getCurrent();
		return app.info.isStandardUI;
	}
	
	private List<Placemark> getMapPlacemarks() {
		App app = App.getCurrent();
		return app.getPlacemarksForMapId(map.id);
	}

	public void setMap(MapInfo newMap) {
		setMap(newMap,false);
	}
	
	/**
	 * Returns early for a null map or one whose non-empty id matches the current id ignoring case,
	 * so maps with empty ids always reload; with animate, the transition calls back here with
	 * animate false once the curtain is up.
	 */
	public void setMap(final MapInfo newMap, boolean animate) {
		if (newMap==null) return;
		if (map!=null && newMap.id.equalsIgnoreCase(map.id) && newMap.id.length()>0) return;
		Log.d("TESTING","Set map: "+newMap.name+" animate: "+animate);
		if (animate) {
			beginMapAnimation(newMap,new Runnable() {
				@Override
				public void run() {
					setMap(newMap,false);
				}
			});
			return;
		}
		map = newMap;
		App app = App.getCurrent();
		if (app.info.isStandardUI) {
			// Fetches only when the map has an id and App holds no placemarks for it.
			if (map.id.length()>0 && getMapPlacemarks().size()==0) {
				getPlacemarksTask = new GetPlacemarksTask();
				getPlacemarksTask.execute(map);
			}
		}
		// Content is the map size plus padding on both sides; an 800x600 map with padding 75 gives
		// 950x750.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(map.width+padding*2,map.height+padding*2);
		// A non-empty background string is parsed as a colour and passed through Dev.toRGB565; an
		// empty one gives black.
		setBackgroundColor((map.background.length()>0 ? Dev.toRGB565(Color.parseColor(map.background)) : Color.BLACK));
		mapImageView.setMap(map);
		mapImageView.setLayoutParams(params);
		mapImageView.setScaleType(ImageView.ScaleType.CENTER);
		iconsLayout.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)params));
		iconsLayout.removeAllViews();
		scrollView.setContentWidth(map.width+padding*2);
		scrollView.setContentHeight(map.height+padding*2);
		buildAnnotations();
		// Full-map framing is wanted only with no step; with a step, scrollToStep frames the step.
		wantsDisplayFullMap = (map != null && step==null);
		// Forced so onLayout recomputes the minimum zoom and framing even if the view size is
		// unchanged.
		requestLayout(true);
		// Labels stay hidden until postLayoutAction, so they are not drawn at positions computed
		// for the old map.
		annotationsLayout.setVisibility(GONE);
	}
	
	public void setStep(DirectionStep newStep) {
		setStep(newStep,false);
	}
	
	/**
	 * The target map comes from App by the step's map id; the animated path runs only when a
	 * different map is shown, and otherwise setMap returns early for the same map before the step
	 * is framed. The destination button shows only on the last step when the destination lies on
	 * this map.
	 */
	public void setStep(final DirectionStep newStep, boolean animate) {
		this.step = newStep;
		MapInfo newMap = App.getCurrent().maps.get(step.mapId());
		destinationButton.setDestination(step.destination);
		if (animate && map!=null && !newMap.id.equals(map.id)) {
			beginMapAnimation(newMap,new Runnable(){
				@Override
				public void run() {
					setStep(newStep,false);
				}
			});
			return;
		}
		setMap(newMap);
		scrollToStep(animate);
		mapImageView.setStep(step);
		destinationButton.setVisibility((step.isLastStep() && step.destination.mapId.equals(map.id) ? VISIBLE : GONE));
	}
	
	/**
	 * Does nothing without a location or with empty bounds; bounds (100,100,110,110) become
	 * (155,185,185,215) after the padding offset, 30 extra downward, and 20 added on each side.
	 */
	public void recenterOnCurrentLocation(boolean animated) {
		MeridianLocation location = LocationHelper.getCurrentLocation(null);
		if (location!=null) {
			RectF bounds = location.boundsOnMap(map);
			if (!bounds.isEmpty()) {
				RectF offsetBounds = new RectF(bounds);
				offsetBounds.offset(padding,padding+30);				
				offsetBounds.inset(-20,-20);
				scrollView.scrollRectToVisible(offsetBounds,animated,viewportWidth,viewportHeight);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setRotation(float radians, boolean initial) {
		if (map==null) return;
		initialRotationAngle = (float)(initial ? (Math.toRadians(360f-map.north) + radians) : radians);
		transformLayout.setRotation(initialRotationAngle);
	}
		
	private void scrollToStep(boolean animated) {
		RectF stepRect = step.getStepRect();
		// Grows the step rectangle by a quarter on each side, so 200x100 becomes 300x150, giving
		// margin around the route.
		stepRect.inset(-stepRect.width()/4, -stepRect.height()/4);
		stepRect.offset(padding,padding);
		scrollView.scrollRectToVisible(stepRect,animated,viewportWidth,viewportHeight);
		if (!useHeading) {
			setStepHeading(animated);
		}
		repositionAnnotations();
	}

	/**
	 * The animated path takes the short way round by shifting the target by 2π until it is within
	 * π of the current angle: from 0.2 to 6.0 the target becomes about -0.283, then it animates
	 * over 333 ms.
	 */
	private void setStepHeading(boolean animated) {
		if (step!=null) {
			float newRotationAngle = step.getStepRotation();
			if (animated) {
				double adjust = (newRotationAngle > initialRotationAngle ? -(2*Math.PI) : (2*Math.PI));
				while (Math.abs(initialRotationAngle-newRotationAngle) > Math.PI) {
					newRotationAngle += adjust;
				}
				HeadingAnimation anim = new HeadingAnimation();
				anim.startAngle = initialRotationAngle;
				anim.endAngle = newRotationAngle;
				anim.setDuration(333);
				startAnimation(anim);
			} else {
				// jump immediately
				setRotation(newRotationAngle, false);
			}
		}
	}

	/**
	 * Labels go to placemarks not hidden on the map with a positive landmarkOrder or a related
	 * map; in standard UI, icons go to every shown non-generic type. The tracking dot and
	 * destination button are added last so they draw above the labels.
	 */
	public void buildAnnotations() {
		annotationsLayout.removeAllViews();
		List<Placemark> placemarks = getMapPlacemarks();
		for (Placemark placemark : placemarks) {
			if (!placemark.hideOnMap && (placemark.landmarkOrder > 0 || placemark.relatedMapId.length()>0)) {
				PlacemarkLabel label = new PlacemarkLabel(getContext());
				label.setLayoutParams(new ViewGroup.LayoutParams(label.getLayoutParams()));
				label.setPlacemark(placemark);
				annotationsLayout.addView(label);
			}
		}
		App app = App.getCurrent();
		if (app.standardUI) {
			for (Placemark placemark : placemarks) {
				if (!placemark.hideOnMap && !placemark.type.equals("generic")) {
					Drawable icon = tintedIconForPlacemarkType(placemark.type);
					if (icon!=null) {
						ImageView iconView = new ImageView(getContext());
						iconView.setImageDrawable(icon);
						int w = icon.getIntrinsicWidth();
						int h = icon.getIntrinsicHeight();
						// Centres the icon on the placemark in padded content coordinates;
						// placemark (100,200) with a 24x24 icon and padding 75 gives margins
						// (163,263).
						int x = Math.round(placemark.x+padding - w/2);
						int y = Math.round(placemark.y+padding - h/2);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
						params.leftMargin = x;
						params.topMargin = y;
						iconView.setLayoutParams(params);
						iconsLayout.addView(iconView);
					}
				}
			}
		}
		annotationsLayout.addView(trackingDot);
		annotationsLayout.addView(destinationButton);
	}
		
	/**
	 * Builds two layers from the type's mask: a white silhouette one pixel lower and, over it, the
	 * silhouette filled with the theme's secondary colour; SRC_IN keeps only the mask's alpha.
	 * Returns null without caching when no mask exists, so a later call tries again.
	 */
	private Drawable tintedIconForPlacemarkType(String type) {
		Drawable icon = tintedIcons.get(type);
		if (icon==null) {
			Bitmap mask = MeridianResources.getBitmapForIcon(getContext(),type);
			if (mask!=null) {
				Bitmap b = Bitmap.createBitmap(mask.getWidth(),mask.getHeight(),Bitmap.Config.ARGB_8888);
				Bitmap t = Bitmap.createBitmap(mask.getWidth(),mask.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas top = new Canvas(t);
				Paint paint = new Paint();
				top.drawBitmap(mask,0,0,paint);
				top.drawColor(App.getCurrent().theme.secondaryColor,PorterDuff.Mode.SRC_IN);
				Canvas bottom = new Canvas(b);
				bottom.drawBitmap(mask,0,1,paint);
				bottom.drawColor(Color.WHITE,PorterDuff.Mode.SRC_IN);
				bottom.drawBitmap(t,0,0,paint);
				icon = new BitmapDrawable(getResources(),b);
				mask.recycle();
				t.recycle();
				tintedIcons.put(type,icon);
			}
		}
		return icon;
	}
	
	/**
	 * Runs once layout has finished: reveals labels, places them, and refreshes the location
	 * marker.
	 */
	private Runnable postLayoutAction = new Runnable() {
		public void run() {
			annotationsLayout.setVisibility(VISIBLE);
			repositionAnnotations();
			setLocation(false);
		}
	};
	
	/**
	 * Icons should show above zoom 0.7; a 500 ms fade starts only when that differs from the
	 * current state and no fade is running, and hiding flips only when the fade ends, so repeated
	 * calls during a fade do nothing.
	 */
	private void setIconsVisibility() {
		final Boolean showIcons = (scrollView.getZoom()>0.7);
		final Boolean visible = !iconsLayout.hiding;
		if (showIcons!=visible && iconsLayout.getAnimation()==null) {
			float endAlpha = (visible ? 0f : 1f);
			float startAlpha = (visible ? 1f : 0f);
			AlphaAnimation anim = new AlphaAnimation(startAlpha,endAlpha);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation animation) {
					if (!iconsLayout.hiding) iconsLayout.setVisibility(INVISIBLE);
				    iconsLayout.hiding = !iconsLayout.hiding;
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {
					if (iconsLayout.hiding) iconsLayout.setVisibility(VISIBLE);
				}
			});
			iconsLayout.setAnimation(anim);
			anim.start();
		}
	}
	
	/**
	 * Places each child by taking its content point plus padding, mapping it into scroll view
	 * coordinates, applying the TransformLayout matrix for rotation and scale, and subtracting the
	 * child's centre so its anchor lands on the point. Every child must implement AnnotationView,
	 * or the cast throws.
	 */
	private class AnnotationsLayout extends ViewGroup {
		public AnnotationsLayout(Context context) {
			super(context);
		}
		@SuppressLint("NewApi")
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (ScrollZoomView.SUPERFUN_DEBUGGING) System.out.println("ANNOTATIONS LAYOUT AT WIDTH "+(r-l));
			int count = getChildCount();
			for (int i=0; i<count; ++i) {
				View view = getChildAt(i);
				AnnotationView obj = (AnnotationView)view;
				pt[0] = obj.getX()+padding;
				pt[1] = obj.getY()+padding;
				scrollView.getLocationFromContent(pt);
				transformLayout.getMatrix().mapPoints(pt);
				int x = (int)(pt[0] - obj.getCenterX());
				int y = (int)(pt[1] - obj.getCenterY());
				LayoutParams mlp = view.getLayoutParams();
				view.layout(x,y,mlp.width+x,mlp.height+y);
			}
			if (ScrollZoomView.SUPERFUN_DEBUGGING) System.out.println("ANNOTATIONS LAYOUT COMPLETE FOR "+(r-l));
		}
	}

	private class IconsLayout extends RelativeLayout {
		public IconsLayout(Context context) {
			super(context);
		}
		public boolean hiding = true;
	}
	
	/**
	 * Interpolates linearly between the two angles and applies each frame through setRotation with
	 * initial false, so no north offset is added.
	 */
	private class HeadingAnimation extends Animation {
		float startAngle;
		float endAngle;
		@Override
		protected void applyTransformation(float t, Transformation trans) {
			float a = startAngle + t*(endAngle-startAngle);
			setRotation(a,false);
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// not used
	}

	@Override
	public void onZoom(boolean zoomIn) {
		scrollView.zoomIn(zoomIn,true);
	}
	
	/**
	 * Called after every scroll, zoom, rotation, scale or location change: rechecks the icon fade,
	 * lays out the labels again, scales the uncertainty circle with the zoom, and clears any
	 * recorded label hit.
	 */
	public void repositionAnnotations() {
		setIconsVisibility();
		annotationsLayout.requestLayout();
		locationView.setScale(scrollView.getZoom());
		PlacemarkLabel.hitPlacemark = null;
	}
	
	@Override
	public void onScrollZoomViewScroll() {
		invalidate();
		repositionAnnotations();
	}

	@Override
	public void onScrollZoomViewZoom() {
		invalidate();
		repositionAnnotations();
	}
	
	@Override
	public void onScrollZoomViewClick() {
		System.out.println("onScrollZoomViewClick");
		if (listener!=null && PlacemarkLabel.hitPlacemark!=null) {
			listener.onMapViewPlacemarkClick(PlacemarkLabel.hitPlacemark.getPlacemark());
		} else if (listener!=null) {
			listener.onMapViewClick();
		}
	}
	
	/**
	 * Acts only on a change; the orientation sensor is polled at game rate, and switching off
	 * animates back to the step's heading.
	 */
	public void setUseHeading(boolean value) {
		if (useHeading!=value) {
			useHeading = value;
			SensorManager sensorMgr = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor orientationSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (useHeading) {
				sensorMgr.registerListener(this,orientationSensor,SensorManager.SENSOR_DELAY_GAME);
			} else {
				sensorMgr.unregisterListener(this);
				setStepHeading(true);
			}
		}
	}
	
	private View.OnClickListener destinationButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener!=null) {
				listener.onMapViewDestinationButtonClick();
			}
		}
	};
	
	private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			onCurrentLocationChanged();
		}		
	};
	
	private void onCurrentLocationChanged() {
		setLocation(true);
	}
	
	/**
	 * Does nothing without a current location; empty bounds on this map hide both the dot and the
	 * circle.
	 */
	private void setLocation(boolean checkHeading) {
		MeridianLocation location = LocationHelper.getCurrentLocation(null);
		if (location!=null) {
			RectF bounds = location.boundsOnMap(map);
			if (!bounds.isEmpty()) {
				trackingDot.setVisibility(VISIBLE);
				trackingDot.locationX = bounds.centerX();
				trackingDot.locationY = bounds.centerY();
				repositionAnnotations();
				RectF mapRect = new RectF(bounds);
				mapRect.offset(padding, padding);
				// Circle diameter is the smaller side of the bounds, placed at their top-left in
				// content space; offsetting does not change the size.
				int w = Math.round(Math.min(mapRect.width(), mapRect.height()));
				if (w > MIN_UNCERTAINTY) {
					// Resolves to FrameLayout.LayoutParams, which carries the margins and gravity
					// set below.
					LayoutParams layoutParams = (LayoutParams)locationView.getLayoutParams();
					layoutParams.height = w;
					layoutParams.width = w;
					layoutParams.leftMargin = Math.round(mapRect.left);
					layoutParams.topMargin = Math.round(mapRect.top);
					layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
					locationView.setVisibility(VISIBLE);
				} else {
					locationView.setVisibility(INVISIBLE);
				}
				locationView.requestLayout();
				scrollView.invalidate();
			} else {
				locationView.setVisibility(INVISIBLE);
				trackingDot.setVisibility(INVISIBLE);
			}
		}
	}	

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Azimuth in degrees is negated, converted to radians and combined with the map's north;
		// azimuth 90 with north 0 gives 3π/2.
		setRotation((float)Math.toRadians(-event.values[0]),true);
		invalidate();
		repositionAnnotations();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
	/**
	 * Curtain alpha and map scale both move linearly from start to end values on each frame.
	 */
	private class MapTransitionAnimation extends Animation {
		float startCurtainAlpha;
		float endCurtainAlpha;
		float startScale;
		float endScale;
		
		protected void applyTransformation (float t, Transformation trans) {
			float curtainAlpha = startCurtainAlpha + t*(endCurtainAlpha-startCurtainAlpha);
			float scale = startScale + t*(endScale - startScale);
			setCurtainAlpha(curtainAlpha);
			setMapScale(scale);
		}
	}
	
	private void setCurtainAlpha(float alpha) {
		// Maps alpha 0..1 to an alpha byte of 0..254, so alpha 1 gives 254.
		mapTransitionCurtain.setBackgroundColor(Color.argb((int)(alpha*(256-2)),Color.red(curtainColor),Color.green(curtainColor),Color.blue(curtainColor)));
	}
	
	/**
	 * Same non-empty group: a higher level zooms out, a lower one zooms in, an equal one fades,
	 * over the old map's background. A different zoomLevel uses black, with a higher one zooming
	 * in; any other case fades. Touches stay blocked until mapFadeInComplete.
	 */
	private void beginMapAnimation(final MapInfo newMap, final Runnable completeRunnable) {
		// pick the curtain color and transition effect for the change to the new map
		String effect;
		if (map!=null && map.groupId.length()>0 && newMap.groupId.equals(map.groupId)) {
			curtainColor = (map.background.length()>0 ? Color.parseColor(map.background) : Color.BLACK);
			if (newMap.level > map.level) {
				effect = "zoomOut";
			} else if (newMap.level < map.level) {
				effect = "zoomIn";
			} else {
				effect = "fade";
			}
		} else if (map!=null && newMap.zoomLevel != map.zoomLevel) {
			curtainColor = Color.BLACK;
			if (newMap.zoomLevel > map.zoomLevel) {
				effect = "zoomIn";
			} else {
				effect = "zoomOut";
			}
		} else if (map!=null) {
			curtainColor = (map.background.length()>0 ? Color.parseColor(map.background) : Color.BLACK);
			effect = "fade";
		} else {
			curtainColor = Color.BLACK;
			effect = "fade";
		}
		ignoringInteractionEvents = true;
		mapButtonsController.setIgnoringInteractionEvents(true);
		// zoomOut shrinks the old map to half size, zoomIn grows it to 1.5, and fade keeps scale
		// 1.
		float mapScale = (effect=="zoomOut" ? .5f : (effect=="zoomIn" ? 1.5f : 1f));
		setCurtainAlpha(0f);
		mapTransitionCurtain.setVisibility(VISIBLE);
		// Stops any running animation on this view, such as a heading turn, before the transition
		// starts.
		clearAnimation();
		MapTransitionAnimation anim = new MapTransitionAnimation();
		anim.startCurtainAlpha = 0f;
		anim.endCurtainAlpha = 1f;
		anim.startScale = 1f;
		anim.endScale = mapScale;
		anim.setDuration(500);
		Log.d("TESTING","Starting animation");
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("TESTING", "Animation Start!");
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("TESTING", "Animation End!");
				mapFadeOutComplete(effect,completeRunnable,mapScale);
			}
		});
		startAnimation(anim);
	}

	/**
	 * The new map starts from the opposite scale so the motion carries on: after the old map
	 * shrinks to 0.5 the new one starts at 1.5 and settles to 1. The map is swapped while the
	 * curtain is nearly opaque, and the fade-in starts 250 ms later.
	 */
	private void mapFadeOutComplete(String effect, Runnable completeRunnable,final float mapScale) {
		float newMapScale = 1f;
		if (effect=="zoomOut") {
			newMapScale = 1.5f;
		} else if (effect=="zoomIn") {
			newMapScale = 0.5f;
		}
		setMapScale(newMapScale);
		completeRunnable.run();
		final float fadeInScale = newMapScale;
		Handler delay = new Handler();
		delay.postDelayed( new Runnable() {
			@Override
			public void run() {
				mapFadeIn(fadeInScale);
			}
		}, 250);
	}
	
	private void mapFadeIn(float mapScale) {
		MapTransitionAnimation anim = new MapTransitionAnimation();
		anim.startCurtainAlpha = 1f;
		anim.endCurtainAlpha = 0f;
		anim.startScale = mapScale;
		anim.endScale = 1f;
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mapFadeInComplete();
			}
		});
		clearAnimation();
		startAnimation(anim);
	}
	
	/**
	 * Hides the curtain and restores touch handling for the view and the buttons controller.
	 */
	private void mapFadeInComplete() {
		mapTransitionCurtain.setVisibility(GONE);
		ignoringInteractionEvents = false;
		mapButtonsController.setIgnoringInteractionEvents(false);
	}

	/**
	 * Scales the whole transform layout; annotations are then placed again because their positions
	 * depend on its matrix.
	 */
	private void setMapScale(float mapScale) {
		transformLayout.setScale(mapScale);
		repositionAnnotations();
	}
}
