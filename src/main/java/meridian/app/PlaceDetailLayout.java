/*
 * Builds the detail screen for one place as a RelativeLayout: a logo tile painted straight onto
 * the canvas, a bold centered title below it, a favorite toggle in the top-right corner, and a
 * scrolling column with a launch button, a framed static map with a pin, an address line and two
 * cell-style buttons. Callers reach the widgets through the getters to fill in text and attach
 * click handlers. setMapCenter has to be called before the map view gets its size, because the map
 * URL is only built in that view's onSizeChanged. setTheme has to run before the first draw,
 * because onDraw reads the theme it stores.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import meridian.layout.BoundedFrameLayout;
import meridian.layout.LayoutHelper;
import meridian.model.Theme;
import meridian.support.ObservableScrollView;
import meridian.util.ColorTools;
import meridian.util.ImageCache;
import meridian.view.Tinting;
import meridian.view.UriImageView;

public class PlaceDetailLayout extends RelativeLayout implements ImageCache.Listener, ObservableScrollView.ScrollViewListener{

	// instance variables
	private Theme theme;
	/**
	 * Converts dp values to pixels and builds the layout params used throughout the constructor.
	 */
	private LayoutHelper lh;
	/**
	 * Bounds of the logo tile, computed in onSizeChanged and read by onDraw, so a size pass must
	 * come before drawing.
	 */
	private RectF logoRect;
	/**
	 * Starts out in dp and is turned into pixels in the constructor, so everything after that
	 * reads it as pixels.
	 */
	private float margin = 12.f;
	/**
	 * Edge length of the square logo tile in dp; it sets both the logo bounds and the title's top
	 * margin.
	 */
	private int TILE_SIZE = 60;
	private int TITLE_ID = 1;
	private int SCROLLVIEW_ID = 2;
	private PlaceMapImageView mapImage;
	private Button launchButton;
	private Button faveButton;
	private Button mapButton;
	private Button directionsButton;
	private Button phoneButton;
	private TextView titleView;
	private TextView addressView;
	private ImageView mapPin;
	private LatLng mapCenter;
	private ImageView scrollShadow;
	/**
	 * Holds the map image, the tap overlay button, the frame, the pin shadow and the pin, stacked
	 * in that order.
	 */
	private BoundedFrameLayout mapContainer;

	@SuppressLint("NewApi")
	public PlaceDetailLayout(Context context) {
		super(context);

		lh = new LayoutHelper(context);
		margin = lh.convertDPToPix(margin);

		// set tiled background
		BitmapDrawable background = (BitmapDrawable) Theme.meridianTheme(context).getPageTexture();
		// Wraps the theme's bitmap in a new drawable so that setting the tile mode does not change
		// the theme's own drawable.
		BitmapDrawable tiledBackground = new BitmapDrawable(background.getBitmap());
		
		tiledBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		// setBackground exists only from API 16 on, so older devices use the deprecated
		// setBackgroundDrawable; the same check appears for every background below.
		if (Build.VERSION.SDK_INT< 16) {
		     setBackgroundDrawable(tiledBackground);
		} else {
		     setBackground(tiledBackground);       
		}
		
		// create place title hosting view
		this.titleView = new TextView(context);
		
		this.titleView.setTextSize(18f);
		this.titleView.setTextColor(Color.BLACK);
		this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		
		// shadow below text
		this.titleView.setShadowLayer(0.5f, 0f, 2f, Color.WHITE);
		this.titleView.setGravity(Gravity.CENTER);
		this.titleView.setId(TITLE_ID);
		
		// fill width, top margin below the logo tile
		RelativeLayout.LayoutParams params = lh.getRelativeLayoutParamsWithDP(lh.fill(), lh.wrap());
		// Puts the title just below the logo tile, which onSizeChanged places from margin to
		// margin plus tile size; at density 2 that is 120 + 24 = 144 px.
		params.topMargin = (int) (lh.convertDPToPix(TILE_SIZE) + margin);
		titleView.setLayoutParams(params);
		
		// create fave button
		this.faveButton = new Button(context);
		
		Drawable faved = getResources().getDrawable(R.drawable.location_favorite);
		Drawable unfaved = getResources().getDrawable(R.drawable.location_unfavorite);
		// A StateListDrawable uses the first state set that matches, so EMPTY_STATE_SET, which
		// matches every state, has to be added last or it would hide the favorite image.
		StateListDrawable faveStates = new StateListDrawable();

		faveStates.addState(PRESSED_ENABLED_STATE_SET, faved);
		// Also shows the favorite image while the button is selected, so calling setSelected(true)
		// marks the place as a favorite.
		faveStates.addState(ENABLED_SELECTED_STATE_SET, faved);
		faveStates.addState(EMPTY_STATE_SET, unfaved);
		
	    if (Build.VERSION.SDK_INT< 16) {
	        this.faveButton.setBackgroundDrawable(faveStates);
	    } else {
	        this.faveButton.setBackground(faveStates);
	    }
		
		params = lh.getRelativeLayoutParamsWithDP(25f, 24f);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_RIGHT);
		// margins are absolute pixels
		params.setMargins(0, 20, 20, 0);
		faveButton.setLayoutParams(params);
		
		// scroll view to hold remaining widgets
		ObservableScrollView scrollView = new ObservableScrollView(context);
		
		// attempt to size below title view
		params = lh.getRelativeLayoutParamsWithDP(lh.fill(), lh.fill());
		// The anchor id 1 equals TITLE_ID, so the scroll view sits just below the title; -1 in the
		// next rules is RelativeLayout's TRUE value.
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(ALIGN_PARENT_BOTTOM, -1);
		params.addRule(ALIGN_PARENT_RIGHT, -1);
		params.addRule(ALIGN_PARENT_LEFT, -1);
		// Raw pixels, not dp.
		params.topMargin = 15;
		scrollView.setLayoutParams(params);
		scrollView.setId(SCROLLVIEW_ID);
		scrollView.setScrollViewListener(this);
		
		scrollShadow = new ImageView(context);
		scrollShadow.setImageDrawable(getResources().getDrawable(R.drawable.location_scroll_shadow));
		// Starts fully transparent; onScrollChanged fades it in once the content scrolls.
		scrollShadow.setAlpha(0);
		
		// no margins, top aligned to scrollview, below title
		params = lh.getRelativeLayoutParamsWithDP(lh.fill(),lh.wrap());
		// Pins the shadow to the top edge of the scroll view, so it sits where the title meets the
		// scrolling content.
		params.addRule(RelativeLayout.ALIGN_TOP, scrollView.getId());
		params.topMargin = -1;
		scrollShadow.setLayoutParams(params);
		
		// linear layout to hold elements inside scroll view
		LinearLayout scrollContent = new LinearLayout(context);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		scrollContent.setPadding(20, 0, 20, 10);
		
		scrollContent.setLayoutParams(lh.getFrameParamsWithDP(lh.fill(), lh.fill()));
		
		// big launch button
		launchButton = new Button(context);
		
		launchButton.setText(R.string.launch_button_text);
		launchButton.setTextSize(18);
		launchButton.setTypeface(Typeface.DEFAULT_BOLD);
		launchButton.setTextColor(Theme.meridianTheme(context).primaryColor);
		// shadow below text
		launchButton.setShadowLayer(0.5f, 0f, 2f, Color.WHITE);
		
		Drawable bg = getResources().getDrawable(R.drawable.btn_select_location);
		LinearLayout.LayoutParams linearParams =  (LinearLayout.LayoutParams) lh.getLinLayParamsWithDP(lh.fill(), 58.0f,0 );
		// Margins here are raw pixels, while the 58 height is given in dp.
		linearParams.setMargins(0, 30, 0, 30);
		launchButton.setLayoutParams(linearParams);
	      if (Build.VERSION.SDK_INT< 16)
	          launchButton.setBackgroundDrawable(bg);
	      else
	          launchButton.setBackground(bg);       
	      
		
		// map frame, container
		// width bounded to a maximum
		mapContainer = new BoundedFrameLayout(context);
		// Caps the map's width at 640 on wide screens; the gravity below centers it in the column.
		mapContainer.setMaxWidth(640);
		
		// 150dp tall, fill width, bottom margin 10
		linearParams = (LinearLayout.LayoutParams) lh.getLinLayParamsWithDP(lh.fill(), 150f, 0);
		linearParams.setMargins(0,0,0,10);
		linearParams.gravity = Gravity.CENTER;
		mapContainer.setLayoutParams(linearParams);
		
		// map show button
		mapButton = new Button(context);
		// layered over map, clear background with darkened tap effect		
	    float[] outerRadii = { 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f};
	    RoundRectShape rect = new RoundRectShape(outerRadii , null, null);
	    ShapeDrawable tapped = new ShapeDrawable(rect);

	    Paint paint2 = tapped.getPaint();
	    paint2.setColor(ColorTools.gray(0,  0.2f));
    	    		
	    // Has no entry for the empty state, so the button draws nothing when idle and only shows a
	    // translucent rounded overlay while pressed or selected.
	    StateListDrawable mapStates = new StateListDrawable();

	    mapStates.addState(PRESSED_ENABLED_STATE_SET, tapped);
	    mapStates.addState(ENABLED_SELECTED_STATE_SET, tapped);
	    
	      if (Build.VERSION.SDK_INT< 16)
	          mapButton.setBackgroundDrawable(mapStates);
	      else
	          mapButton.setBackground(mapStates);       

	    FrameLayout.LayoutParams frameParams = lh.getFrameParamsWithDP(lh.fill(), lh.fill());
	    mapButton.setLayoutParams(frameParams);

	    // image to draw the static map
		this.mapImage = new PlaceMapImageView(context);
		// fill frame, set margins
		frameParams = lh.getFrameParamsWithDP(lh.fill(), lh.fill());
		// Insets the map image inside the frame drawable, in dp.
		lh.setMarginsInDP(frameParams, 1, 8, 1, 10);
		mapImage.setLayoutParams(frameParams);
		
		// place marker
		mapPin = new ImageView(context);
		Drawable pinImage = getResources().getDrawable(R.drawable.location_map_pin);
		// center in parent, bottom margin half image height
		frameParams = lh.getFrameParamsWithDP(lh.wrap(), lh.wrap());
		frameParams.gravity = Gravity.CENTER;
		// With center gravity, a bottom margin of half the pin's height lifts it so its tip lands
		// on the map center; a 40 px tall pin is lifted by 20 px.
		frameParams.bottomMargin = pinImage.getIntrinsicHeight() / 2;
		mapPin.setImageDrawable(pinImage);
		mapPin.setLayoutParams(frameParams);
		
		ImageView pinShadow = new ImageView(context);
		pinShadow.setImageDrawable(getResources().getDrawable(R.drawable.location_map_pin_shadow));
		frameParams = lh.getFrameParamsWithDP(lh.wrap(), lh.wrap());
		frameParams.gravity = Gravity.CENTER;
		// Offsets the shadow down and to the right of the pin, in dp.
		frameParams.bottomMargin = lh.convertDPToPix(13);
		frameParams.leftMargin = lh.convertDPToPix(20);
		pinShadow.setLayoutParams(frameParams);
		
		// map frame overlay
		View mapFrame = new View(context);
		bg = getResources().getDrawable(R.drawable.location_map_frame);
	      if (Build.VERSION.SDK_INT< 16)
	          mapFrame.setBackgroundDrawable(bg);
	      else
	          mapFrame.setBackground(bg);       
		frameParams = lh.getFrameParamsWithDP(lh.fill(), lh.fill());
		mapFrame.setLayoutParams(frameParams);
		
		// assemble map
		mapContainer.addView(mapImage);
		mapContainer.addView(mapButton);
		mapContainer.addView(mapFrame);
		mapContainer.addView(pinShadow);
		mapContainer.addView(mapPin);
		

		// address text view
		addressView = new TextView(context);
		addressView.setTextSize(15f);
		addressView.setTextColor(Color.BLACK);
		addressView.setGravity(Gravity.CENTER);

		// no shadow

		// linear layout top and bottom margin 10dp
		linearParams = (LinearLayout.LayoutParams) lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
		linearParams.setMargins(0, lh.convertDPToPix(10), 0, lh.convertDPToPix(10));
		addressView.setLayoutParams(linearParams);
		
		// wrap height, fill width, top margin 10dp, bottom margin 20dp
		linearParams = (LinearLayout.LayoutParams) lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
		linearParams.setMargins(0, lh.convertDPToPix(10), 0, lh.convertDPToPix(20));

		directionsButton = new GroupedCellButton(context);
		directionsButton.setLayoutParams(linearParams);
		directionsButton.setText(R.string.place_driving_directions);
		directionsButton.setCompoundDrawablesWithIntrinsicBounds(Theme.meridianTheme(context).getCellIconDirections(), null, null, null);

		phoneButton = new GroupedCellButton(context);
		// Reuses the same LayoutParams object as the directions button, so editing it affects both
		// buttons.
		phoneButton.setLayoutParams(linearParams);
		phoneButton.setCompoundDrawablesWithIntrinsicBounds(Theme.meridianTheme(context).getCellIconPhone() , null, null, null);
		
		
		
		// assemble scroll contents
		scrollContent.addView(launchButton);
		scrollContent.addView(mapContainer);
		scrollContent.addView(addressView);
		scrollContent.addView(directionsButton);
		scrollContent.addView(phoneButton);
		
		// A scroll view takes only one direct child, so every scrolling widget lives in this
		// column.
		scrollView.addView(scrollContent);
		
		// assemble place detail view
		addView(titleView);
		addView(faveButton);
		// Added after the title so that the shadow, added next, draws over the top of the scroll
		// view.
		addView(scrollView);
		// shadow hovers at interface for scroll view
		addView(scrollShadow);
	}
	
	public Button getLaunchButton() {
		return this.launchButton;
	}
	
	public Button getFaveButton() {
		return faveButton;
	}
	
	public Button getMapButton() {
		return mapButton;
	}
	
	public Button getDirectionsButton() {
		return directionsButton;
	}
	
	public Button getPhoneButton() {
		return phoneButton;
	}
	
	public TextView getTitleView() {
		return titleView;
	}
	
	public TextView getAddressView() {
		return addressView;
	}
	
	public UriImageView getMapImage() {
		return mapImage;
	}
	
	@SuppressLint("NewApi")
	public void setTheme(Theme theme) {
		this.theme = theme;
		
		// set tinted map pin image
		Bitmap tinted = Tinting.tint(getResources(), R.drawable.location_map_pin, theme.primaryColor);
		BitmapDrawable pinImage = new BitmapDrawable(getResources(), tinted);
		mapPin.setImageDrawable(pinImage);
		
	    invalidate();
		
	}
	
	public void setMapCenter(double lat, double lon) {
		// Only stored here; the map image reads it the next time its size changes.
		mapCenter = new LatLng(lat, lon);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		int tileSize = lh.convertDPToPix(TILE_SIZE);
		// w/2 is integer division, so an odd width rounds the center down; with w = 481 and a 120
		// px tile the logo spans 180 to 300 horizontally.
		float center = w/2;
		logoRect = new RectF(center - tileSize /2, margin,
				tileSize / 2 + center, margin + tileSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// draw logo tile
		theme.drawPlaceLogoTile(canvas, logoRect, this);
		
	}
	
	// MapImageView inner class
	
	private class PlaceMapImageView extends UriImageView {
		
		public PlaceMapImageView(Context context) {
			super(context);
			
		}
		
		// constructs new map URL when view size changed
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			if (mapCenter != null) {
				// The system property meridian.staticmap (a whole URL) replaces the static map service.
				String mapURL = System.getProperty("meridian.staticmap", "http://maps.google.com/maps/api/staticmap") +
						"?center=" + mapCenter.latitude + "," + mapCenter.longitude + 
						"&zoom=16" +
						"&size=" + w + "x" + h + 
						"&sensor=false";
				
				System.out.println(mapURL);
				setImageURI(Uri.parse(mapURL));
			}
		}

		/**
		 * Copies the loaded map into a new ARGB bitmap clipped to a 10 px rounded rectangle, so
		 * its corners match the rounded frame.
		 */
		@Override
		public void imageLoaded(Bitmap image) {
			
			// size of image bitmap
			int w = image.getWidth(), h= image.getHeight();
			
		    Bitmap clipped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(clipped);

		    // clip border path
		    Path clipPath = new Path();
		    float radius = 10f;
		    RectF clipRect = new RectF(0, 0, w, h);
		    clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
		    canvas.clipPath(clipPath);
		    
		    canvas.drawBitmap(image, 0, 0 , null);
		    
		    // The source bitmap can't be used after this point; only the clipped copy goes on to
		    // the base class.
		    image.recycle();
		    
		    super.imageLoaded(clipped);
			
		}
	}
	
	/**
	 * Cell-style button with a highlighted background and white text while pressed or selected,
	 * and the theme's primary color for text otherwise.
	 */
	private class GroupedCellButton extends Button {
		@SuppressLint("NewApi")
		public GroupedCellButton (Context context) {

			super(context);
			Drawable butt = getResources().getDrawable(R.drawable.mr_grouped_cell);
			Drawable buttTapped = getResources().getDrawable(R.drawable.mr_grouped_cell_selected);
			
			StateListDrawable buttStates = new StateListDrawable();
			
			buttStates.addState(PRESSED_ENABLED_STATE_SET, buttTapped);
			buttStates.addState(ENABLED_SELECTED_STATE_SET, buttTapped);
			buttStates.addState(EMPTY_STATE_SET, butt);
			
		    if (Build.VERSION.SDK_INT< 16) {
		        setBackgroundDrawable(buttStates);
		    } else {
		        setBackground(buttStates);       
		    }

			// ColorStateList also takes the first match, so the empty state set that matches
			// everything has to come last.
			ColorStateList textColors = new ColorStateList( new int[][] { 
					new int[] { android.R.attr.state_pressed },
					new int[] {} }, 
					new int[] { 
					Color.WHITE,
					Theme.meridianTheme(context).primaryColor
					});

			setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			setPadding(10, 6, 10, 6);
			setTextSize(18);
			setTypeface(Typeface.DEFAULT_BOLD);
			
			setTextColor(textColors);
		}
		
		
	}

	@Override
	public void onScrollChanged(ObservableScrollView scroll, int l, int t, int oldl,
			int oldt) {
		// set scroll shadow alpha based on scroll position
		if (t > 0) {
			scrollShadow.setAlpha(Math.min(Math.round(t * 10), 255));
		}
		else scrollShadow.setAlpha(0);
	}

	@Override
	public void imageLoaded(Bitmap image) {
		invalidate();
	}
	
	@Override
	public void imageLoadFailed(Uri uri) {
		// nothing 
	}

}
