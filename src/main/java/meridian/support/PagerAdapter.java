package meridian.support;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link ViewPager}. Each page may take a fraction of the pager's width
 * (getPageWidth), so the next page can show beside it.
 */
public abstract class PagerAdapter {

    /**
     * Negative values, so they can never be mistaken for a real position.
     */
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    /**
     * Set by ViewPager.setAdapter and cleared when the adapter is replaced; while null,
     * notifyDataSetChanged does nothing.
     */
    ViewPager pager;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The page's new position after a data change, POSITION_UNCHANGED to keep it where it is, or
     * POSITION_NONE to have the pager destroy it.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /**
     * Width of the page as a fraction of the pager's width.
     */
    public float getPageWidth(int position) {
        // 1 fills the pager; 0.5 lets two pages show side by side.
        return 1f;
    }

    /**
     * The pager updates its pages at once, so a page added here is in the view tree on return.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
