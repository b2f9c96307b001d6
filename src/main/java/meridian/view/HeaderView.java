/*
 * Builds the app's header bar and its tab indicators. The constructor inflates the layout and
 * swaps the logo view for a UriImageView. The title then shows either as text or as an image,
 * where the image may sit over a second shadow image. setTint stores the colours and shadow
 * settings that the title and every TabView read later, and builds the tinted header backgrounds
 * that setHasTabs picks between. Until setTint has run, setHasTabs sets a null background. Tab
 * drawables are built lazily on the first newTabIndicator after each setTint.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import meridian.lib.R;
import meridian.model.App;
import meridian.model.Theme;
import meridian.util.Dev;

public class HeaderView extends LinearLayout {
    private int backgroundTint;
    private int titleColor;
    private float shadowOffset;
    private int shadowColor;
    private float shadowRadius;
    private Drawable tabNormal;
    private Drawable tabSelected;
    /**
     * Alpha 85 of 255 is about one third opacity, and alpha 204 is 80 percent.
     */
    private final int DARK_SHADOW = Color.argb(85, 0, 0, 0);
    private final int LIGHT_SHADOW = Color.argb(85, 255, 255, 255);
    private final int TRANSLUCENT_WHITE = Color.argb(204, 255, 255, 255);
    private TextView titleView;
    private ImageView imageView;
    private ImageView imageShadowView;
    private ImageButton searchButton;
    private boolean hasTabs;
    private ImageButton menuButton;
    private Drawable headerBackground;
    private Drawable headerBackgroundNoTabs;
    
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mr_header, this);

        titleView = (TextView)findViewById(R.id.mr_title);
        
        // replace the inflated image view with a UriImageView in the same position
        imageView = (ImageView)findViewById(R.id.mr_image);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.mr_header_layout);
        // Copying the inflated view's layout params keeps its size and relative-layout rules.
        // Centring is then added, so the new view takes the old view's place.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        UriImageView swappedView = new UriImageView(context);
        swappedView.setContentDescription(context.getString(R.string.mr_logo));
        // The inflated view is removed and the new one added under the same params. imageView is
        // then pointed at the new view, so every setTitle overload works on it.
        headerLayout.removeView(imageView);
        headerLayout.addView(swappedView, params);
        imageView = swappedView;
        
        imageShadowView = (ImageView)findViewById(R.id.mr_imageShadow);
        searchButton = (ImageButton)findViewById(R.id.mr_searchButton);
        menuButton = (ImageButton)findViewById(R.id.mr_menuButton);
        
        // Both buttons start hidden. The menu button appears only when a callback is given, and
        // the search button only through setSearchButtonVisible(true).
        menuButton.setVisibility(GONE);
        setSearchButtonVisible(false);
    }

    @SuppressLint("NewApi") @SuppressWarnings("deprecation")
    public void setViewBackground(Drawable background) { 
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            setBackground(background);
        }
    }
    
    public ImageButton getMenuButton() {
    	return menuButton;
    }

    public void setMenuButtonCallback(OnClickListener callback) {
    	// A null callback only hides the button and does not remove a listener set earlier.
    	if (callback == null) {
    		menuButton.setVisibility(GONE);
    	} else {
    		menuButton.setVisibility(VISIBLE);
    		menuButton.setOnClickListener(callback);
    	}
    }
    
    public void setHasTabs(boolean hasTabs) {
        this.hasTabs = hasTabs;
        // Both backgrounds are null until setTint has run. setTint applies the right one again on
        // its own, using the stored hasTabs flag.
        setViewBackground(hasTabs ? headerBackground : headerBackgroundNoTabs);
    }
    
    /**
     * Hides the text title and makes imageView visible, so an earlier setTitle(String) that hid it
     * no longer stays in effect.
     */
    public void setTitle(Uri titleImage) {
        titleView.setVisibility(GONE);
        imageView.setImageURI(titleImage);
        imageView.setVisibility(VISIBLE);
    }
    
    public void setTitle(String title) {
        // The shadow image is hidden too, because it belongs only to image titles.
        imageView.setVisibility(GONE);
        imageShadowView.setVisibility(GONE);
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitle(Drawable titleImage)  {
        setTitle(titleImage, null);
    }

    public void setTitle(Drawable titleImage, Drawable titleShadowImage) {
        titleView.setVisibility(GONE);
        imageView.setImageDrawable(titleImage);
        imageView.setVisibility(VISIBLE);
        // Without a shadow drawable, any shadow from an earlier image title is hidden.
        if (titleShadowImage != null) {
          imageShadowView.setImageDrawable(titleShadowImage);
          imageShadowView.setVisibility(VISIBLE);
        } else {
          imageShadowView.setVisibility(GONE);
        }
    }
    
    public void setTitle(File file) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// inDensity tags the decoded bitmap with the device density.
    	options.inDensity = Dev.DENSITY_DPI;
        Bitmap title = BitmapFactory.decodeFile(file.getPath(), options);
        // If the file can't be decoded, the method returns and leaves the current title as it was.
        if (title == null) {
            return;
        }
        float maxWidth = Dev.dp(200);
        float maxHeight = Dev.dp(36);
        int titleWidth = title.getWidth();
        int titleHeight = title.getHeight();
        // The image shrinks to fit a 200×36 dp box and is never enlarged. For example, if that box
        // is 400×72 px, an 800×100 px image gets scale min(0.5, 0.72) = 0.5 and becomes 400×50.
        float scale = Math.min(maxWidth / titleWidth, maxHeight / titleHeight);
        if (scale < 1) {
        	Matrix matrix = new Matrix();
        	matrix.postScale(scale, scale);
        	Bitmap scaled = Bitmap.createBitmap(title, 0, 0, titleWidth, titleHeight, matrix, true);
        	// DENSITY_NONE makes the drawable use the scaled pixels as they are, with no further
        	// density scaling.
        	scaled.setDensity(Bitmap.DENSITY_NONE);
        	// Only the scaled copy is used after this, so the original's pixels are freed at once.
        	title.recycle();
        	title = scaled;
        } 
    	// The same bitmap serves as title and shadow. setTint puts an SRC_IN colour filter on the
    	// shadow view, which turns that copy into a solid-colour silhouette.
    	setTitle(new BitmapDrawable(getResources(), title), new BitmapDrawable(getResources(), title));
    }
    
    public void setSearchButtonVisible(boolean flag) {
        searchButton.setVisibility(flag ? VISIBLE : GONE);
    }
    
    public void setTint(App app)  {
    	// A DARK outer style selects the dark variant of the header.
    	setTint(app.theme.primaryColor, app.theme.titleColor, app.theme.outerStyle == Theme.Style.DARK);
    }
    
    //dark: whether to use the dark or light "force" of the header, which controls all kinds of stuff
    public void setTint(int backgroundTint, int titleColor, boolean dark) {
        // The colours are kept because TabView reads them, and tintTabDrawables reads
        // backgroundTint.
        this.backgroundTint = backgroundTint;
        this.titleColor = titleColor;
    	headerBackground = new BitmapDrawable(getResources(), 
                Tinting.tint(getResources(), R.drawable.mr_header_background, backgroundTint));
    	headerBackgroundNoTabs = new BitmapDrawable(getResources(), 
                Tinting.tint(getResources(), R.drawable.mr_header_background_notabs, backgroundTint));
    	setViewBackground(hasTabs ? headerBackground : headerBackgroundNoTabs);
        
        searchButton.setImageResource(dark ? R.drawable.mr_header_icon_search_light : R.drawable.mr_header_icon_search_dark);
        menuButton.setImageResource(dark ? R.drawable.mr_action_overflow_light : R.drawable.mr_action_overflow_dark);
        // The offset is the rounded density in pixels: negative for dark, which draws the shadow
        // above, and positive for light. At density 1.5 it rounds to 2, giving -2 for dark and +2
        // for light.
        shadowOffset = (dark ? -1 : 1) * Math.round(Dev.DENSITY);
        shadowColor = dark ? DARK_SHADOW : LIGHT_SHADOW;
        shadowRadius = .1f;
        titleView.setTextColor(titleColor);
        titleView.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
        imageShadowView.setColorFilter(shadowColor, PorterDuff.Mode.SRC_IN);
        // The shadow image is shifted by twice the offset using padding. With an offset of -2 it
        // gets 4 px of bottom padding, and with +2 it gets 4 px of top padding.
        if(shadowOffset < 0) {
        	imageShadowView.setPadding(0, 0, 0, -(int)shadowOffset * 2);
        } else {
        	imageShadowView.setPadding(0, (int)shadowOffset * 2, 0, 0);
        }

        // Clearing these makes the next newTabIndicator tint them again with the new colour. Tabs
        // made earlier keep the drawables they already hold.
        tabNormal = null;
        tabSelected = null;
    }
    
    private void tintTabDrawables() {
    	tabNormal = new BitmapDrawable(getResources(), 
                Tinting.tint(getResources(), R.drawable.mr_tab_normal, backgroundTint));
    	Bitmap tabSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mr_tab_selected);
    	// The nine-patch chunk is read from the decoded resource and handed over with the tinted
    	// bitmap, so the tinted tab keeps the original stretch regions.
    	byte[] chunk = tabSelectedBitmap.getNinePatchChunk();
    	Bitmap tabSelectedBitmapTinted = Tinting.tint(tabSelectedBitmap, backgroundTint);
    	// An empty Rect gives the tab background zero padding.
    	tabSelected = new NinePatchDrawable(getResources(), tabSelectedBitmapTinted, chunk, new Rect(), null);
    }
    
    public View newTabIndicator(Context context, CharSequence title, Drawable icon) {
    	// tabNormal and tabSelected are always built together, so checking one is enough.
    	if(tabNormal == null) {
    		tintTabDrawables();
    	}
        return new TabView(context, title, icon);
    }
    
    /**
     * A tab indicator whose background and title styling follow its selected, pressed or focused
     * state.
     */
    private class TabView extends LinearLayout {
        TextView tabTitleView;
        
        public TabView(Context context, CharSequence title, Drawable icon)
        {
            super(context);
            
            LayoutInflater.from(context).inflate(R.layout.mr_header_tab, this);
            
            StateListDrawable tabBackground = new StateListDrawable();
            // A StateListDrawable uses the first state set that matches. Selected,
            // pressed-and-enabled and focused all show the selected image. EMPTY_STATE_SET matches
            // every state, so it must be added last as the fallback.
            tabBackground.addState(SELECTED_STATE_SET, tabSelected);
            tabBackground.addState(PRESSED_ENABLED_STATE_SET, tabSelected);
            tabBackground.addState(FOCUSED_STATE_SET, tabSelected);
            tabBackground.addState(EMPTY_STATE_SET, tabNormal);
            
            setViewBackground(tabBackground);

            tabTitleView = (TextView)findViewById(R.id.mr_title);
            tabTitleView.setText(title);
            updateTitleColor();
        }
        
        @SuppressLint("NewApi") @SuppressWarnings("deprecation")
        public void setViewBackground(Drawable background) { 
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(background);
            } else {
                setBackground(background);
            }
        }
        
        @Override
        protected void drawableStateChanged() {
        	super.drawableStateChanged();
        	updateTitleColor();
        }
        
        private void updateTitleColor() {
        	// The check compares the background's current drawable with tabSelected by identity.
        	// The cast relies on the StateListDrawable set in the constructor.
        	if(getBackground() != null && ((StateListDrawable)getBackground()).getCurrent() == tabSelected) {
        		// The selected tab uses the header's title colour and shadow. Other tabs use
        		// translucent white with a dark shadow that is always offset upward.
        		tabTitleView.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
        		tabTitleView.setTextColor(titleColor);
        	} else {
        		tabTitleView.setShadowLayer(shadowRadius, 0, -Math.abs(shadowOffset), DARK_SHADOW);
        		tabTitleView.setTextColor(TRANSLUCENT_WHITE);
        	}
        }
    }
}
