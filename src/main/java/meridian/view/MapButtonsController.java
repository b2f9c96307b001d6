/*
 * Extends the platform zoom-buttons popup with two navigation buttons inserted into the zoom row,
 * plus a strip holding a compass button, a locate button and a title. The constructor restyles the
 * existing zoom buttons, builds the new views and sets a start state with navigation, compass and
 * title hidden. Mode setters switch visibility and drawables, and clicks reach onClick, which
 * forwards them to whichever of the three optional listeners is set; cleanup clears all listeners
 * and hides the popup.
 */
package meridian.view;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import meridian.lib.R;
import meridian.model.App;
import meridian.util.Dev;

public class MapButtonsController extends ZoomButtonsController implements View.OnClickListener {
    private ImageButton left;
    private ImageButton right;
    private ImageButton compass;
    private TextView title;
    /**
     * Strip holding compass, locate and title, inserted first in the popup's container.
     */
    private FrameLayout extraControls;
    private ImageButton locate;
    
    public interface OnCompassListener {
        public void onCompassToggle();
    }

    public interface OnNavigateListener {
        public void onNavigate(boolean right);
    }

    public interface OnLocateListener {
        public void onLocate();
    }

    private OnCompassListener compassListener;
    private OnLocateListener locateListener;
    private OnNavigateListener navListener;

    /**
     * Compass modes; COMPASS_GONE hides the compass and lets the locate button show in its place.
     */
    public static final int COMPASS_GONE = 0;
    public static final int COMPASS_NORMAL = 1;
    public static final int COMPASS_TILT = 2;

    /**
     * Navigation modes: gone, up/down drawables, or previous/next drawables.
     */
    public static final int NAV_GONE = 0;
    public static final int NAV_UP_DOWN = 1;
    public static final int NAV_LEFT_RIGHT = 2;

    @SuppressWarnings("deprecation")
    public MapButtonsController(View ownerView) {
        super(ownerView);
        // Keeps the popup on screen until setVisible(false) is called, as cleanup does.
        setAutoDismissed(false);
        
        // make it so +/- controls are in bottom right, and not too wide.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)getZoomControls().getLayoutParams();
        flp.gravity = Gravity.RIGHT;
        flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        getZoomControls().setPadding(0, 0, 0, 0);

        // tighten up the +/- buttons
        ZoomControls zc = (ZoomControls)getZoomControls();
        // The zoom row's first two children are read before left and right are inserted at indices
        // 0 and 1, which would otherwise shift them.
        ZoomButton buttonZoomOutOld = (ZoomButton)zc.getChildAt(0);
        ZoomButton buttonZoomInOld = (ZoomButton)zc.getChildAt(1);

        // Copies the params into fresh FrameLayout params so the row sits at the bottom right.
        flp = new FrameLayout.LayoutParams(zc.getLayoutParams());
        flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        zc.setLayoutParams(flp);

        // drop the bottom padding of the + button
        buttonZoomInOld.setPadding(buttonZoomInOld.getPaddingLeft(), buttonZoomInOld.getPaddingTop(), buttonZoomInOld.getPaddingRight(), 0);

        buttonZoomOutOld.setBackgroundResource(R.drawable.mr_btn_zoom_down);
        buttonZoomInOld.setBackgroundResource(R.drawable.mr_btn_zoom_up);

        left = new ImageButton(ownerView.getContext());
        right = new ImageButton(ownerView.getContext());
        compass = new ImageButton(ownerView.getContext());
        locate = new ImageButton(ownerView.getContext());
        locate.setBackgroundResource(R.drawable.mr_btn_location);

        // The right button carries a 16 dp right margin, the left one a 5 dp left margin.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.rightMargin = Dev.dp(16);
        right.setLayoutParams(blp);

        blp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.leftMargin = Dev.dp(5);
        left.setLayoutParams(blp);

        extraControls = new FrameLayout(ownerView.getContext());
        // Full width and 70 dp tall.
        extraControls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Dev.dp(70)));
        getContainer().addView(extraControls, 0);

        FrameLayout.LayoutParams blpc = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        blpc.gravity = Gravity.LEFT | Gravity.BOTTOM;
        blpc.leftMargin = Dev.dp(1);
        blpc.bottomMargin = Dev.dp(1);
        // Compass and locate share one params object and so the same bottom-left spot;
        // setCompassButton shows at most one of them.
        compass.setLayoutParams(blpc);
        locate.setLayoutParams(blpc);

        extraControls.addView(compass);
        extraControls.addView(locate);
        // Resulting row order: left, right, zoom out, zoom in.
        zc.addView(left, 0);
        zc.addView(right, 1);

        // center title in the panel.
        title = new TextView(ownerView.getContext());
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        title.setLayoutParams(tlp);
        // Single bold line, ellipsized at the end when too long.
        title.setTextSize(Dev.sp(9));
        title.setBackgroundColor(0xc0ffffff);
        title.setTextColor(0xff333333);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(Dev.dp(7), Dev.dp(3), Dev.dp(7), Dev.dp(3));
        title.setSingleLine();
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);

        extraControls.addView(title);

        // Start state: navigation and compass hidden, clicks live, title hidden; locate shows only
        // if the app supports location.
        setNavigateButtons(NAV_GONE);
        setCompassButton(COMPASS_GONE);
        setIgnoringInteractionEvents(false);
        setTitle(null);
    }

    /**
     * Null hides the title; an empty string still shows it, empty.
     */
    public void setTitle(String text) {
        if (text != null) {
            title.setText(text);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Any mode other than NAV_GONE shows both buttons; non-left/right modes get the up/down
     * drawables, which NAV_GONE also sets while hidden.
     */
    public void setNavigateButtons(int mode) {
        left.setVisibility(mode == NAV_GONE ? View.GONE : View.VISIBLE);
        right.setVisibility(mode == NAV_GONE ? View.GONE : View.VISIBLE);

        left.setBackgroundResource(mode == NAV_LEFT_RIGHT ? R.drawable.mr_btn_prev_down : R.drawable.mr_btn_down);
        right.setBackgroundResource(mode == NAV_LEFT_RIGHT ? R.drawable.mr_btn_next_up : R.drawable.mr_btn_up);
    }

    public void setCompassButton(int mode) {
        compass.setVisibility(mode == COMPASS_GONE ? View.GONE : View.VISIBLE);
        // Every mode other than COMPASS_NORMAL gets the tilt drawable, COMPASS_GONE included while
        // hidden.
        compass.setBackgroundResource(mode == COMPASS_NORMAL ? R.drawable.mr_btn_compass : R.drawable.mr_btn_compass_tilt);
        
        if (App.getCurrent().supportsLocation()) {
            // Locate is visible only when the compass is gone and location is supported.
            locate.setVisibility(mode == COMPASS_GONE ? View.VISIBLE : View.GONE);
        } else {
            locate.setVisibility(View.GONE);
        }
    }
    
    public void setOnNavigateListener(OnNavigateListener listener) {
        this.navListener = listener;
    }

    public void setOnCompassListener(OnCompassListener compassListener) {
        this.compassListener = compassListener;
    }

    public void setOnLocateListener(OnLocateListener locateListener) {
        this.locateListener = locateListener;
    }

    @Override
    public void onClick(View v) {
        // Passes true for the right button and false for the left; with no navigation listener, a
        // click on these buttons fails every branch and does nothing.
        if (navListener != null && (v == right || v == left)) {
            navListener.onNavigate(v == right);
        } else if (compassListener != null && v == compass) {
            compassListener.onCompassToggle();
        } else if (locateListener != null && v == locate) {
            locateListener.onLocate();
        }
    }

    public void setNavigateLeftEnabled(boolean enabled) {
        left.setEnabled(enabled);
    }

    public void setNavigateRightEnabled(boolean enabled) {
        right.setEnabled(enabled);
    }

    /**
     * Only the click listeners are detached; the registered listeners stay, so passing false again
     * restores dispatch.
     */
    public void setIgnoringInteractionEvents(boolean ignore) {
        left.setOnClickListener(ignore ? null : this);
        right.setOnClickListener(ignore ? null : this);
        compass.setOnClickListener(ignore ? null : this);
        locate.setOnClickListener(ignore ? null : this);
    }

    /**
     * Hides or shows the zoom row and the strip together; setExtraControlsVisible touches the
     * strip alone.
     */
    public void setControlsVisible(boolean visible) {
        getZoomControls().setVisibility(visible ? View.VISIBLE : View.GONE);
        setExtraControlsVisible(visible);
    }

    public void setExtraControlsVisible(boolean visible) {
        extraControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the zoom, compass, locate and navigation listeners, then hides the popup.
     */
    public void cleanup() {
        setOnZoomListener(null);
        setOnCompassListener(null);
        setOnLocateListener(null);
        setOnNavigateListener(null);
        setVisible(false);
    }

}
