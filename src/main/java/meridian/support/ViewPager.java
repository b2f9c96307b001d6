/*
 * Lays its pages out in one row inside a single scrolled ViewGroup and moves between them by
 * changing the scroll x. curItem is the chosen page, and each page's left edge is the sum of the
 * widths before it. Touches pass through follow, and a finished drag or setCurrentItem picks the
 * target page. smoothScrollTo runs the Scroller one frame at a time through the settle runnable,
 * which reports positions while it moves and the rest page when it stops. items, which links the
 * adapter's objects to positions, must match the adapter before each measure and layout.
 */
package meridian.support;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager that lays its adapter's pages side by side, each getPageWidth of the pager's width, and
 * moves between them by dragging (snapping to the nearest page, or the next one on a fling) or
 * by setCurrentItem. Every page of the adapter is made at once, so a page added through
 * notifyDataSetChanged is in the view tree when that call returns.
 */
public class ViewPager extends android.view.ViewGroup {

    /**
     * These values reach the listener through onPageScrollStateChanged, once for each change.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int SNAP_MILLIS = 300;
    private static final int FRAME_MILLIS = 16;
    /**
     * Fling speed in dp per second; at a density of 2 it becomes 800 px per second.
     */
    private static final int MIN_FLING_DP = 400;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    /**
     * Told when the pager comes to rest on a page after a move.
     */
    public interface PageTransitionListener {
        void onPageTransitionFinished(int position);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    /**
     * One entry per page made; new pages are appended, so the list is not sorted by position and
     * every lookup scans it.
     */
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    private int curItem;
    private OnPageChangeListener pageChangeListener;
    private PageTransitionListener transitionListener;
    private boolean allowFirstPageTouches = true;
    private boolean disableCustomTouchHandling;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean dragging;
    private int scrollState = SCROLL_STATE_IDLE;

    /**
     * Each frame moves the scroll to the Scroller's current x and reposts itself; once the
     * Scroller is done it sets the idle state and tells the transition listener.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                pageScrolled();
                postDelayed(this, FRAME_MILLIS);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
                if (transitionListener != null) {
                    transitionListener.onPageTransitionFinished(curItem);
                }
            }
        }
    };

    public ViewPager(Context context) {
        super(context);
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Moves shorter than this slop are not yet a drag.
        touchSlop = ViewConfigurationCompatFroyo.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        minFlingVelocity = (int) (MIN_FLING_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            // The old adapter's pages are destroyed and it is detached before the new one is
            // attached, and the new one starts on page 0 at scroll 0.
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            items.clear();
            adapter.pager = null;
        }
        adapter = newAdapter;
        curItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.pager = this;
            dataSetChanged();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPageTransitionListener(PageTransitionListener listener) {
        transitionListener = listener;
    }

    /**
     * With false, the pager leaves touches to its pages while its first page is current.
     */
    public void setAllowFirstPageTouches(boolean allow) {
        allowFirstPageTouches = allow;
    }

    /**
     * With true, the pager takes no drags at all (a map inside it wants them).
     */
    public void setDisableCustomTouchHandling(boolean disable) {
        disableCustomTouchHandling = disable;
    }

    /**
     * Drops pages whose position is now POSITION_NONE, moves the others and makes the new ones.
     */
    void dataSetChanged() {
        int count = adapter.getCount();
        // Removing through the iterator before calling destroyItem keeps the loop valid while the
        // list shrinks.
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
            ItemInfo ii = it.next();
            int position = adapter.getItemPosition(ii.object);
            if (position == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            } else if (position != PagerAdapter.POSITION_UNCHANGED) {
                ii.position = position;
            }
        }
        // A position that already has an entry is left as it is, so only missing pages are made.
        for (int i = 0; i < count; i++) {
            if (infoForPosition(i) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = i;
                ii.object = adapter.instantiateItem(this, i);
                items.add(ii);
            }
        }
        // When pages are removed, the current page moves to the new last one; with no pages left,
        // curItem keeps its value.
        if (curItem >= count && count > 0) {
            setCurrentItem(count - 1);
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Out-of-range items are clamped: with 3 pages, 7 becomes 2 and -1 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(item);
        }
        // The snap runs even when the page is unchanged, so a pager dragged away from its page
        // goes back to it.
        smoothScrollTo(scrollFor(item));
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private int pageWidth(int position) {
        // With a width of 1080 and getPageWidth 0.8 a page is 864 px wide.
        return (int) (getMeasuredWidth() * adapter.getPageWidth(position));
    }

    /**
     * Sums the widths of all earlier pages, so each call takes time in proportion to position.
     */
    private int offset(int position) {
        int x = 0;
        for (int i = 0; i < position; i++) {
            x += pageWidth(i);
        }
        return x;
    }

    /**
     * The last page ends at the pager's right edge, so a narrow page before it leaves no gap.
     */
    private int scrollFor(int position) {
        // With widths 1080, 1080 and 540 the row is 2700 px, so the scroll cannot exceed 1620;
        // page 2's offset of 2160 is clamped to 1620.
        int max = Math.max(0, offset(adapter.getCount()) - getMeasuredWidth());
        return Math.min(offset(position), max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the parent's size for AT_MOST and EXACTLY specs and 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            // Children that match no page are neither measured nor laid out.
            if (ii != null) {
                child.measure(MeasureSpec.makeMeasureSpec(pageWidth(ii.position), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                int left = offset(ii.position);
                child.layout(left, 0, left + child.getMeasuredWidth(), b - t);
            }
        }
        // While no scroll is running and no drag is in progress, a new layout puts the current
        // page back in place, for instance after a size change.
        if (adapter != null && scroller.isFinished() && !dragging) {
            scrollTo(scrollFor(curItem), 0);
        }
    }

    private void smoothScrollTo(int x) {
        // Any running animation is dropped first, so only one settle loop runs at a time.
        removeCallbacks(settle);
        scroller.abortAnimation();
        int dx = x - getScrollX();
        if (dx != 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_MILLIS);
            setScrollState(SCROLL_STATE_SETTLING);
        }
        // Posted even when there is nothing to move, so the idle state and the transition listener
        // still come.
        post(settle);
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The page at the left edge of the view and how far it has moved out.
     */
    private int pageAtScroll() {
        int position = 0;
        // With 864 px pages and a scroll of 1000, offset(1) = 864 is reached and offset(2) = 1728
        // is not, so this gives page 1, moved 136 px out.
        while (position < adapter.getCount() - 1 && offset(position + 1) <= getScrollX()) {
            position++;
        }
        return position;
    }

    private void pageScrolled() {
        if (pageChangeListener != null) {
            int position = pageAtScroll();
            int pixels = getScrollX() - offset(position);
            int width = pageWidth(position);
            // A page of zero width reports an offset of 0 rather than dividing by zero.
            pageChangeListener.onPageScrolled(position, width > 0 ? (float) pixels / width : 0, pixels);
        }
    }

    private boolean takesTouches() {
        // One page or fewer gives nothing to move between.
        return adapter != null && adapter.getCount() > 1 && !disableCustomTouchHandling
                && (allowFirstPageTouches || curItem != 0);
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        removeCallbacks(settle);
        scroller.abortAnimation();
        setScrollState(SCROLL_STATE_DRAGGING);
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps a scrolling parent from taking the rest of this drag.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Follows a touch that the pager may take: a down catches a settling pager, and a move past
     * the slop, more across than up or down, starts a drag. False when the pager takes no touches.
     */
    private boolean follow(MotionEvent ev) {
        if (!takesTouches()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event, the down included, goes to the tracker so the fling speed covers the whole
        // gesture.
        velocityTracker.addMovement(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            downY = ev.getY();
            // A down during a running snap stops it and makes it a drag at once, so a moving pager
            // can be caught.
            if (!scroller.isFinished()) {
                startDrag(downX);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            // The move must beat the slop and also be wider than it is tall, so vertical scrolls
            // inside a page are left alone.
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                startDrag(ev.getX());
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!follow(ev)) {
            return false;
        }
        int action = ev.getActionMasked();
        // An up or cancel seen here means a page handled the gesture, so only the tracker and the
        // drag flag need clearing.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }
        // Once a drag starts the pager intercepts, and the page's later events come to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!follow(ev)) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && dragging) {
            int max = scrollFor(adapter.getCount() - 1);
            // A finger moving left gives a positive dx and scrolls toward later pages; the scroll
            // stays between 0 and the last page's stop.
            int dx = (int) (lastX - ev.getX());
            int x = Math.max(0, Math.min(max, getScrollX() + dx));
            // Taking off only the whole pixels used keeps the dropped fraction in lastX, so slow
            // drags of under one pixel per event still add up.
            lastX -= dx;
            scrollTo(x, 0);
            pageScrolled();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag snaps to the page under most of the view, or on a fling to the next one
            // in the fling's direction; a cancelled drag goes back to the current page.
            int position = curItem;
            boolean wasDragging = dragging;
            if (dragging && action == MotionEvent.ACTION_UP) {
                // Velocity in px per second; a negative value means the finger was moving left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                position = pageAtScroll();
                int width = pageWidth(position);
                // With 1080 px pages and a scroll of 1700, page 1 is 620 / 1080 = 0.57 out, so
                // without a fling it settles on page 2.
                float fraction = width > 0 ? (float) (getScrollX() - offset(position)) / width : 0;
                if (Math.abs(velocity) > minFlingVelocity ? velocity < 0 : fraction > .5f) {
                    // This can pass the last page; setCurrentItem clamps it.
                    position++;
                }
            }
            endDrag();
            // An up or cancel that ends no drag leaves the page where it is.
            if (wasDragging) {
                setCurrentItem(position);
            }
        }
        return true;
    }
}
