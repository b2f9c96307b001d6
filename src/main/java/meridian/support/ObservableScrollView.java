/*
 * Passes every scroll position change of the view on to a single optional listener, after the
 * platform has handled it.
 */
package meridian.support;

import android.content.Context;
import android.widget.ScrollView;

/**
 * ScrollView that reports each change of its scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The platform handling runs first, so the listener sees the view already at its new
        // position.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
