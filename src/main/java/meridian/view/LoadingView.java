/*
 * A RelativeLayout overlay that inflates mr_loading into itself to show a progress indicator with
 * a label. The static showInView clears earlier overlays from a parent, builds a new one,
 * positions its bezel and sets label colour and progress bar by style, then appends it to the
 * parent; hideInView removes overlays again.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.lib.R;

/**
 * Progress view used for loading UI.
 */
public class LoadingView extends RelativeLayout {
    /**
     * Style codes for showInView, compared by value: WHITE and WHITE_LOW turn the label white,
     * WHITE_LARGE swaps label and small bar for the large bar, and GRAY, like any other value,
     * keeps the inflated layout's defaults.
     */
    public static int WHITE_LARGE = 0;
    public static int WHITE = 1;
    public static int WHITE_LOW = 2;
    public static int GRAY = 3;
    
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children directly to it, which is
        // why mr_bezel, both progress bars and mr_label are found through findViewById on this
        // view.
        LayoutInflater.from(context).inflate(R.layout.mr_loading, this);
    }
    
    @SuppressLint("NewApi")
    public void setViewBackground(Drawable d) {
        // setBackground exists only from API 16; older devices get the deprecated
        // setBackgroundDrawable, hence the NewApi suppression.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(d);
        } else {
            setBackground(d);
        }
    }
    
    public TextView getLabel() {
        return (TextView)findViewById(R.id.mr_label);
    }
    
    /** 
     * Shows a LoadingView in a view with a certain style. Returns the newly
     * inserted loading view. Any existing loading views will be removed.
     * 
     * @return LoadingView inserted, or null if nothing was added.
     */
    public static LoadingView showInView(ViewGroup view, int style) {
        return showInView(view, style, false);
    }
    
    @SuppressLint("NewApi") public static LoadingView showInView(ViewGroup view, int style, boolean useZoomButtonBackground) {
        if (view == null) return null;
        
        InfoView.hideInView(view); // hide any existing on screen, and remove any accidental duplicates
        // Run before adding, so afterwards the parent holds exactly one direct child whose class
        // is exactly LoadingView.
        hideInView(view);
        
        LoadingView loadingView = new LoadingView(view.getContext(), null);
        LinearLayout bezel = (LinearLayout)loadingView.findViewById(R.id.mr_bezel);
        ProgressBar progressLarge =  (ProgressBar)loadingView.findViewById(R.id.mr_progressLarge);
        ProgressBar progressSmall =  (ProgressBar)loadingView.findViewById(R.id.mr_progressSmall);
        TextView label = (TextView)loadingView.findViewById(R.id.mr_label);
       
        // 1. Center bezel vertically.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bezel.getLayoutParams());
        // Together with the reset margins, these rules centre the bezel over the parent's full
        // height.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        lp.setMargins(0, 0, 0, 0);
        // WHITE_LOW drops the top rule, leaving the bezel bottom-aligned and lifted by a quarter
        // of the parent's height, e.g. a measured height of 800 gives a 200 px bottom margin.
        if (style == WHITE_LOW) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            int height = view.getMeasuredHeight();
            // A height of 0 or 1 means the parent is not measured yet, so the display height is
            // used: a 1280 px display gives a 320 px margin.
            if (height <= 1) {
                WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);                      
                // Display.getSize needs API 13; older versions read getHeight.
                if (Build.VERSION.SDK_INT > 12) {
                    Point point = new Point();
                    wm.getDefaultDisplay().getSize(point);
                    height = point.y;
                } else {
                    height = wm.getDefaultDisplay().getHeight();
                }                
                height = Math.round(height * 0.25f);
            } else {
                height = Math.round(height * 0.25f);
            }
            lp.setMargins(0, 0, 0, height);
        }
        bezel.setLayoutParams(lp);        
        if (useZoomButtonBackground) {
            setViewsBackground(bezel, loadingView.getResources().getDrawable(R.drawable.mr_bezel));
        }
        
        if (style == WHITE || style == WHITE_LOW) {
            label.setTextColor(Color.WHITE);
        } else if (style == WHITE_LARGE) {
            label.setVisibility(View.GONE);
            progressSmall.setVisibility(View.GONE);
            progressLarge.setVisibility(View.VISIBLE);
        }
        
        if (useZoomButtonBackground) {
            label.setShadowLayer(0.1f, 0, 1, Color.argb(128, 0, 0, 0));
        }
        
        view.addView(loadingView);
        
        return loadingView;
    }
    
    @SuppressLint("NewApi") private static void setViewsBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
    
    /** Removes any LoadingViews from the given view. */
    public static void hideInView(ViewGroup view) {
        if (view == null) return;
        
        for (int i = 0; i < view.getChildCount(); ++ i) {
            View child = view.getChildAt(i);
            // Exact class match, so subclasses of LoadingView stay in place.
            if (child.getClass().equals(LoadingView.class)) {
                view.removeViewAt(i);
                // Removing shifts later children down one slot, so the index steps back to recheck
                // slot i.
                -- i;
            }
        }
    }
}
