package meridian.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.lib.R;

/**
 * Message view shown in place of content (nothing found, could not load). The counterpart of
 * LoadingView: a container shows at most one of the two.
 */
public class InfoView extends RelativeLayout {
    /**
     * Style codes as in LoadingView; GRAY gives dark text on no bezel, the others white text on the
     * dark bezel.
     */
    public static int WHITE_LARGE = 0;
    public static int WHITE = 1;
    public static int WHITE_LOW = 2;
    public static int GRAY = 3;

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mr_info, this);
    }

    /**
     * Shows a message in a view, replacing any loading or info view there.
     *
     * @return InfoView inserted, or null if nothing was added.
     */
    public static InfoView showInView(ViewGroup view, int style, String message) {
        if (view == null) return null;

        // Both kinds are removed before adding, so the container ends up with exactly one message
        // view and no loading view.
        LoadingView.hideInView(view);
        hideInView(view);

        InfoView infoView = new InfoView(view.getContext(), null);
        TextView label = (TextView)infoView.findViewById(R.id.mr_label);
        label.setText(message);
        // Only GRAY changes the inflated look. Every other code keeps the layout's own text colour
        // and bezel.
        if (style == GRAY) {
            label.setTextColor(Color.DKGRAY);
            infoView.findViewById(R.id.mr_bezel).setBackgroundColor(Color.TRANSPARENT);
        }
        view.addView(infoView);
        return infoView;
    }

    /** Removes any InfoViews from the given view. */
    public static void hideInView(ViewGroup view) {
        if (view == null) return;

        for (int i = 0; i < view.getChildCount(); ++ i) {
            View child = view.getChildAt(i);
            // This is an exact class match, so subclasses of InfoView are left in place.
            if (child.getClass().equals(InfoView.class)) {
                view.removeViewAt(i);
                // Removing a child shifts the later ones down by one, so the same index is checked
                // again.
                -- i;
            }
        }
    }
}
