/*
 * Builds a two-level paged screen: an outer pager (pagerB, the content view) and an inner pager
 * (pagerA) whose first page stacks a splash cover over a column of search, featured, tab and list
 * containers. Callers fill those containers by passing fragments to the add methods. The detail
 * and app methods also append a fresh page to the inner or outer pager and scroll to it, and the
 * remove methods undo that. A ten-second timer, armed on resume and cancelled on pause or
 * dismissal, hides the splash if nobody taps it. When whitelabel.APP_ID is non-empty the inner
 * pager is never placed in the outer one, and the app page is the outer pager's only page.
 */
package meridian.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import meridian.activity.BackHandler;
import meridian.app.SplashLayout;
import meridian.app.whitelabel;
import meridian.support.PagerAdapter;
import meridian.support.ViewPager;
import meridian.util.AnalyticsHelper;

public class MeridianStartFragmentManager extends FragmentActivity {

    /**
     * Shared counter for generateViewId. It is declared before the static view-ID constants below,
     * so it is initialized first, and those constants take 1, 2, 3 and so on in textual order
     * (SPLASH is 1 through APP at 7).
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Returns the current counter value and advances it with compareAndSet, retrying whenever
     * another thread moved it first, so concurrent callers each get a distinct ID. Example: with
     * the counter at 0x00FFFFFF the call returns 0x00FFFFFF and stores 1.
     */
    private static int generateViewId() {

        for (;;) {
            final int result = sNextGeneratedId.get();
            // Keep IDs within 0x00FFFFFF.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Outer pager and the activity's content view; page 0 is pagerA unless APP_ID is non-empty,
     * and the app page follows it.
     */
    private ViewPager pagerB;
    /**
     * Inner pager; page 0 is the splash/places root and page 1, when present, is the detail
     * container.
     */
    private ViewPager pagerA;
    /**
     * adapter feeds pagerA and actionAdapter feeds pagerB; both wrap every page they hold in a
     * DisableOverlay holder.
     */
    private MeridianPagerAdapterLevelTwo adapter;
    private MeridianPagerAdapterLevelOne actionAdapter;
    /**
     * Ten seconds, counted from each resume, before giveupRunnable dismisses the splash on its
     * own.
     */
    private static final long GIVEUP_MILLIS = 1000 * 10;
    private Runnable giveupRunnable;
    private Handler giveupHandler;
    /**
     * Every fragment ever shown in the list container; attachFragment keeps them so it can detach
     * the inactive ones and later reattach them instead of adding them again.
     */
    private ArrayList<Fragment> listFragments = new ArrayList<Fragment>(3);
    private LinearLayout placesLayout;
    private SplashLayout splashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pagerA = new ViewPager(this);
        pagerB = new ViewPager(this);
        pagerB.setAllowFirstPageTouches(false);
        // Whenever the outer pager settles on a page, only that page's holder is enabled and every
        // other holder is disabled, which fades a dark cover over it and blocks touches to its
        // children.
        pagerB.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MeridianPagerAdapterLevelOne pageAdapter = ((MeridianPagerAdapterLevelOne) pagerB.getAdapter());
                // getItemForPosition returns the holder object stored in pages, so the identity
                // check below matches exactly one entry.
                View target = pageAdapter.getItemForPosition(position);
                for (View v : pageAdapter.pages) {
                    v.setEnabled(v == target);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Root of the inner pager's first page; placesLayout is added first and splashLayout
        // second, so the splash draws over the places column until showPlaces hides it.
        FrameLayout layoutRoot = new FrameLayout(this);
        layoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /*PLACES LAYOUT*/
        placesLayout = new LinearLayout(this);
        placesLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splashLayout = new SplashLayout(this);
        splashLayout.setId(SPLASH_VIEW_ID);
        FrameLayout.LayoutParams splp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Tapping the splash dismisses it at once instead of waiting for the timer.
        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaces();
            }
        });
        // The search, featured and tab containers wrap their content with weight 0, while the list
        // container below gets weight 1, so it fills whatever height the three above leave.
        FrameLayout searchLayout = new FrameLayout(this);
        searchLayout.setId(SEARCH_VIEW_ID);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.weight = 0;
        FrameLayout featuredLayout = new FrameLayout(this);
        featuredLayout.setId(FEATURED_VIEW_ID);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.weight = 0;
        FrameLayout tabLayout = new FrameLayout(this);
        tabLayout.setId(TAB_VIEW_ID);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.weight = 0;
        FrameLayout listLayout = new FrameLayout(this);
        listLayout.setId(LIST_VIEW_ID);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        placesLayout.addView(searchLayout, slp);
        placesLayout.addView(featuredLayout, flp);
        placesLayout.addView(tabLayout, tlp);
        placesLayout.addView(listLayout, llp);
        // Hidden until showPlaces, so at start only the splash shows.
        placesLayout.setVisibility(View.GONE);

        layoutRoot.addView(placesLayout, plp);
        layoutRoot.addView(splashLayout, splp);

        adapter = new MeridianPagerAdapterLevelTwo();
        actionAdapter = new MeridianPagerAdapterLevelOne();
        adapter.addPage(layoutRoot);
        pagerA.setAdapter(adapter);
        // Only when APP_ID is empty does the outer pager get the inner one as its page 0;
        // otherwise the outer pager starts empty and later holds just the app page.
        if(whitelabel.APP_ID.length() <= 0) {
            actionAdapter.addPage(pagerA);
        }
        pagerB.setAdapter(actionAdapter);
        setContentView(pagerB);

        // Fires only if the splash is still up after the delay; records an analytics event for the
        // automatic dismissal, then dismisses exactly as a tap would.
        giveupRunnable = new Runnable() {
            @Override
            public void run() {
                AnalyticsHelper.trackEvent("Application", "Gave up Auto Load", null, -1);
                showPlaces();
            }
        };
        giveupHandler = new Handler();

        // super.onCreate runs last, after the content view and handler exist. It gets no saved
        // state: the subclass builds its fragments, each with its delegate, on every create, so
        // the framework restores none of the old ones.
        super.onCreate(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending give-up so it cannot fire while the activity is paused; onResume
        // posts it again with the full ten seconds.
        giveupHandler.removeCallbacks(giveupRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the splash has been dismissed the timer is never armed again.
        if(!splashDismissed) {
            giveupHandler.postDelayed(giveupRunnable, GIVEUP_MILLIS);
        }
    }

    /**
     * Set by showPlaces and read by onResume to decide whether to arm the give-up timer.
     */
    protected boolean splashDismissed = false;
    /**
     * Shared by the splash tap and the timeout; it cancels the timer first so the timeout cannot
     * run it a second time, reveals the places column under the splash, then slides the splash
     * down by its own height over 500 ms. Example: for a 1920-pixel-tall splash the Y offset runs
     * from 0 to 1920.
     */
    public void showPlaces() {
        giveupHandler.removeCallbacks(giveupRunnable);
        splashDismissed = true;
        placesLayout.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, splashLayout.getHeight());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The translation is not kept after the animation ends, so without hiding it here
                // the splash would snap back into place.
                splashLayout.setVisibility(View.GONE);
            }
        });
        splashLayout.startAnimation(animation);
    }

    private static final int SPLASH_VIEW_ID = generateViewId();
    /**
     * Each add method targets its own container ID and its own tag, and the tag is how a later
     * call finds and removes the previous fragment in that slot.
     */
    public <T extends Fragment> void addSplashFragment(T fragment) {
        removeAndAddFragment(fragment, SPLASH_VIEW_ID, "splash_container",null);
    }


    private static final int SEARCH_VIEW_ID = generateViewId();
    public <T extends Fragment> void addSearchFragment(T fragment) {
        removeAndAddFragment(fragment, SEARCH_VIEW_ID, "search_container",null);
    }


    private static final int FEATURED_VIEW_ID = generateViewId();
    public <T extends Fragment> void addFeaturedFragment(T fragment) {
        removeAndAddFragment(fragment, FEATURED_VIEW_ID, "featured_container",null);
    }


    private static final int TAB_VIEW_ID = generateViewId();
    public <T extends Fragment> void addTabFragment(T fragment) {
        removeAndAddFragment(fragment, TAB_VIEW_ID, "tab_container",null);
    }


    private static final int LIST_VIEW_ID = generateViewId();
    /**
     * Unlike the other slots, the list slot switches by detaching and attaching, so earlier list
     * fragments are kept and restored rather than replaced.
     */
    public <T extends Fragment> void addListFragment(T fragment) {
        attachFragment(fragment, LIST_VIEW_ID, "list_container");
    }


    private static final int DETAIL_VIEW_ID = generateViewId();
    public <T extends Fragment> void addDetailFragment(T fragment) {
        removeAndAddFragment(fragment, DETAIL_VIEW_ID, "detail_container",null);
    }

    private static final int APP_VIEW_ID = generateViewId();
    public <T extends Fragment> void addAppFragment(T fragment) {
        addAppFragment(fragment,null);
    }
    /**
     * A non-null listener is installed on the outer pager before it scrolls to the app page; null
     * leaves the current listener in place.
     */
    public <T extends Fragment> void addAppFragment(T fragment, ViewPager.PageTransitionListener listener) {
        removeAndAddFragment(fragment, APP_VIEW_ID, "app_container",listener);
    }
    /**
     * Looks up by tag, so it returns null when no app fragment has been added.
     */
    public Fragment getAppFragment() {
        return getSupportFragmentManager().findFragmentByTag("app_container");
    }


    /**
     * Replaces whatever fragment holds tag name with the given one in containerID; a null fragment
     * does nothing and one already added or detached throws. The old fragment's removal and the
     * new one's addition are committed as two transactions, in that order. For the app and detail
     * slots the container page is rebuilt first, and afterwards the matching pager scrolls to page
     * 1.
     */
    private <T extends Fragment> void removeAndAddFragment(T fragment, int containerID, String name, ViewPager.PageTransitionListener listener) {
        if(fragment != null) {
            if (fragment.isAdded() || fragment.isDetached()) {
                throw new RuntimeException("Fragment already Added!");
            }
            Fragment f = getSupportFragmentManager().findFragmentByTag(name);
            if (f != null) {
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
            // The page holding a view with this slot's ID replaces any earlier one before the add
            // is committed into that ID.
            if(containerID == APP_VIEW_ID) {
                appendAppView();
            }
            if(containerID == DETAIL_VIEW_ID) {
                appendDetailView();
            }
            getSupportFragmentManager().beginTransaction().add(containerID, fragment, name).commit();
            if(containerID == APP_VIEW_ID) {
                if(listener != null) {
                    pagerB.setPageTransitionListener(listener);
                }
                pagerB.setCurrentItem(1);
            }

            if(containerID == DETAIL_VIEW_ID) {
                pagerA.setCurrentItem(1);
            }
        }
    }

    /**
     * Shows fragment in the list container within one transaction: every other remembered list
     * fragment not already detached is detached, and the given one is reattached if detached or
     * added if new. A null fragment, or one declared in a layout, is ignored. The fragment is
     * remembered only once however often it is shown.
     */
    private <T extends Fragment> void attachFragment(T fragment, int containerId, String name) {
        if(fragment == null || fragment.isInLayout()) {
            return;
        }
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for(Fragment f : listFragments) {
            if(f != fragment && !f.isDetached()) {
                t.detach(f);
            }
        }
        if(!listFragments.contains(fragment)) {
            listFragments.add(fragment);
        }
        if(fragment.isDetached()) {
            t.attach(fragment);
        } else if(!fragment.isAdded()) {
            t.add(containerId,fragment,name);
        }
        t.commit();
        // Asks the inner pager to lay out again after the list content is switched.
        pagerA.requestLayout();
    }

    /**
     * Keeps the inner pager at two pages at most: any page 1 is dropped and a new empty container
     * with DETAIL_VIEW_ID is appended, landing at index 1 because only page 0 remains.
     */
    private void appendDetailView() {
        if(adapter.getCount() > 1) {
            adapter.removePage(1);
        }
        FrameLayout detailLayout = new FrameLayout(this);
        detailLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        detailLayout.setId(DETAIL_VIEW_ID);
        adapter.addPage(detailLayout);
    }

    /**
     * Same rule for pagerB: at most one app page, at index 1, or at index 0 when standalone.
     */
    private void appendAppView() {
        // Example: with APP_ID empty the outer pager holds pagerA at 0, so appIndex is 1, any old
        // app page at 1 is removed, and the new page is appended at 1 since one page is left.
        int appIndex = whitelabel.APP_ID.length() > 0 ? 0 : 1;
        if(actionAdapter.getCount() > appIndex) {
            actionAdapter.removePage(appIndex);
        }
        FrameLayout appLayout = new FrameLayout(this);
        appLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appLayout.setId(APP_VIEW_ID);
        actionAdapter.addPage(appLayout);
    }

    /**
     * Removes the app fragment by tag and drops outer page 1. When APP_ID is non-empty the app
     * page sits at index 0 and the count is 1, so only the fragment is removed.
     */
    public void removeAppFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("app_container");
        if(f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
        if(actionAdapter.getCount() > 1) {
            actionAdapter.removePage(1);
        }
    }

    /**
     * Counterpart of removeAppFragment for the inner pager: drops the detail fragment and page 1,
     * leaving the places page.
     */
    public void removeDetailFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("detail_container");
        if(f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
        if(adapter.getCount() > 1) {
            adapter.removePage(1);
        }
    }

    @Override
    public void onBackPressed() {
        if (whitelabel.APP_ID.length() > 0) {
            // Standalone app. There's no swipe navigation, so just pass the event down to the app fragment.
            Fragment f = getSupportFragmentManager().findFragmentByTag("app_container");
            if(f instanceof BackHandler) {
                // Only the app fragment can handle the back button. If it doesn't,
                // let Android handle it for this activity.
                if (!((BackHandler) f).handleBackButton(this)) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            // Back first returns from the app page to outer page 0, then from the detail page to
            // inner page 0, and only on the places page does the activity handle it itself.
            if (pagerB.getCurrentItem() == 0) {
                if (pagerA.getCurrentItem() == 0) {
                    super.onBackPressed();
                } else {
                    pagerA.setCurrentItem(0);
                }
            } else {
                Fragment f = getSupportFragmentManager().findFragmentByTag("app_container");
                // The app fragment gets the first chance; if it declines or does not implement
                // BackHandler, the outer pager returns to page 0.
                if (f instanceof BackHandler) {
                    if (!((BackHandler) f).handleBackButton(this)) {
                        pagerB.setCurrentItem(0);
                    }
                } else {
                    pagerB.setCurrentItem(0);
                }
            }
        }
    }

    /**
     * Adapter over a plain list of views. Each page is wrapped in a DisableOverlay holder when
     * added, and the holder, not the page, is what the list stores and what the pager adds to or
     * removes from its container.
     */
    private class MeridianPagerAdapterLevelTwo extends PagerAdapter {
        protected ArrayList<View> pages = new ArrayList<View>();

        public void addPage(View page) {
            addPage(page, pages.size());
        }

        public void addPage(View page, int position) {
            // Pages that are null or already have a parent are ignored, because the holder must
            // become their parent.
            if(page != null && page.getParent() == null) {
                // The cover is black at alpha 100 of 255.
                DisableOverlay holder = new DisableOverlay(page.getContext(), Color.argb(100,0,0,0));
                holder.addView(page);
                pages.add(position, holder);
                notifyDataSetChanged();
            }
        }

        /**
         * Throws from the list when position is out of range; the callers in this class check
         * getCount first.
         */
        public void removePage(int position) {
            pages.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            container.addView(v);
            Log.d("ViewPager", "added View!");
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Lets notifyDataSetChanged move or drop views the pager already shows: a holder still in
         * pages reports its current index, and a removed one reports -2.
         */
        @Override
        public int getItemPosition(Object object) {
            View v = (View)object;
            int i = pages.indexOf(v);
            if(i < 0) {
                // Page no longer present.
                i = -2;
            }
            return i;
        }

        public View getItemForPosition(int position) {
            return pages.get(position);
        }

        /**
         * Holder that dims its page and blocks touches while disabled; blockEvents records whether
         * the cover is up and is the state setEnabled flips.
         */
        public class DisableOverlay extends FrameLayout {
            private final FrameLayout overlay;
            public boolean blockEvents = false;
            public DisableOverlay(Context context, int color) {
                super(context);
                overlay = new FrameLayout(context);
                overlay.setBackgroundColor(color);
            }
            @Override
            public void setEnabled(boolean enabled) {
                // Cancels any fade still running before a new one can start.
                overlay.clearAnimation();
                super.setEnabled(enabled);
                // Acts only on a real change: enabling while blocked fades the cover out,
                // disabling while unblocked fades it in, and repeated calls with the same value
                // leave the cover as it is.
                if(enabled == blockEvents) {
                    if (enabled) {
                        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                        fadeOut.setDuration(400);
                        // fillAfter keeps the cover fully transparent until the listener removes
                        // it from the holder.
                        fadeOut.setFillAfter(true);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                removeView(overlay);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        overlay.startAnimation(fadeOut);
                        blockEvents = false;
                    } else {
                        overlay.setVisibility(View.VISIBLE);
                        // Added only when it has no parent, so it is never attached twice; being
                        // added last, it draws over the page.
                        if(overlay.getParent() == null) {
                            addView(overlay);
                        }
                        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                        fadeIn.setDuration(400);
                        fadeIn.setFillAfter(true);
                        overlay.startAnimation(fadeIn);
                        blockEvents = true;
                    }
                }
            }
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // While blocked, every touch is taken from the page's children before they see it.
                return blockEvents ? true : super.onInterceptTouchEvent(ev);
            }
        }
    }
    /**
     * Outer pager's adapter: page 0 takes 85% of the width once a second page exists, so part of
     * the app page shows beside it, while a lone page takes the full width.
     */
    private class MeridianPagerAdapterLevelOne extends MeridianPagerAdapterLevelTwo {
        @Override
        public float getPageWidth(int position) {
            return position == 0 && pages.size() > 1 ? .85f : 1f;
        }
    }
}
