/*
 * Builds a 44 dp header in which a search view sits under the app logo, on a background tinted
 * with the theme's primary color. Typed and submitted text is forwarded to a
 * SearchFragmentDelegate, while tapping a suggestion reads its AppInfo and passes it to an
 * AutoLaunchDelegate set through setLaunchDelegate. The logo hides when the search view is opened
 * and returns when it closes. The API helper and delegate are set up in the constructor and
 * released in onDestroy.
 */
package meridian.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import meridian.api.APIHelper;
import meridian.app.AutoLaunchDelegate;
import meridian.app.R;
import meridian.layout.LayoutHelper;
import meridian.model.AppInfo;
import meridian.model.Theme;
import meridian.providers.AppCursor;
import meridian.providers.AppSearchProvider;
import meridian.support.SupportSearchView;
import meridian.view.Tinting;

public class SearchFragment extends Fragment implements SupportSearchView.OnQueryTextListener, SupportSearchView.OnSuggestionListener {

    private SupportSearchView searchView;
    private final Theme theme;
    private SearchFragmentDelegate delegate;
    private AutoLaunchDelegate launchDelegate;
    private AppSearchProvider mSuggestionsAdapter;
    private ImageView logoView;
    private FrameLayout rootFrame;
    private APIHelper api;

    public interface SearchFragmentDelegate {
        void searchInitiatedForText(String text);
        void textUpdated(String text);
        void appInfoSelectedWithSearchText(String searchText, AppInfo model);
    }

    public SearchFragment(Context context, SearchFragmentDelegate delegate) {
        this(context, null, delegate);
    }

    /**
     * Throws at once on a null context, since the API helper is built from it; a null theme falls
     * back to Theme.meridianTheme.
     */
    public SearchFragment(Context context, Theme theme, SearchFragmentDelegate delegate) {
        super();
        if(context == null) {
            throw new RuntimeException("Null Context passed to SearchFragment Constructor!");
        }
        api = new APIHelper(context);
        this.theme = theme == null ? Theme.meridianTheme(context) : theme;
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHelper lh = new LayoutHelper(container.getContext());
        searchView = new SupportSearchView(container.getContext());
        searchView.setQueryHint("");
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);

        rootFrame = new FrameLayout(container.getContext());
        rootFrame.setLayoutParams(lh.getViewGroupLayoutParamsWithDP(lh.fill(), 44f));

        BitmapDrawable headerBackground = new BitmapDrawable(getResources(), Tinting.tint(getResources(), R.drawable.mr_header_background_notabs, theme.primaryColor));
        searchView.setViewBackground(headerBackground);
        // The suggestions adapter is created with the first view only and reused whenever the view
        // is rebuilt.
        if(mSuggestionsAdapter == null) {
            mSuggestionsAdapter = new AppSearchProvider(container.getContext(), api, null);
        }
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        searchView.setOnCloseListener(new SupportSearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Restores the logo that opening the search view hid.
                if(logoView != null) {
                    logoView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(logoView != null) {
                    logoView.setVisibility(View.GONE);
                }
            }
        });

        // The logo is added after the search view, so it draws on top; it spans the full height at
        // its natural width, with 9 dp padding on every side except the right.
        logoView = new ImageView(container.getContext());
        FrameLayout.LayoutParams lp = lh.getFrameParamsWithDP(lh.wrap(), lh.fill());
        logoView.setLayoutParams(lp);
        int logoMargin = lh.convertDPToPix(9f);
        logoView.setPadding(logoMargin, logoMargin, 0, logoMargin);
        logoView.setScaleType(ImageView.ScaleType.FIT_START);
        logoView.setImageResource(R.drawable.meridian_logo_white);
        rootFrame.addView(searchView);
        rootFrame.addView(logoView);
        return rootFrame;
    }

    /**
     * api and delegate are created only in the constructor, so they are released with the
     * fragment, not with its view, which the reused suggestions adapter outlives.
     */
    @Override
    public void onDestroyView() {
        searchView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        api.release();
        // Cleared so any later query callback skips the delegate instead of reaching it after
        // destruction.
        delegate = null;
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (delegate != null) {
            delegate.searchInitiatedForText(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (delegate != null) {
            delegate.textUpdated(newText);
        }
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // The adapter row at position is an AppCursor, and its meridian_model_appinfo column holds
        // the selected AppInfo.
        AppCursor c = (AppCursor)mSuggestionsAdapter.getItem(position);
        AppInfo query = (AppInfo) c.get(c.getColumnIndex("meridian_model_appinfo"));
        if (launchDelegate != null) {
            launchDelegate.launchAppDetail(query);
        }
        // Suggestions are dismissed and the keyboard hidden whether or not a launch delegate is
        // set.
        searchView.dismissSuggestions();
        searchView.setImeVisibility(false);
        return true;
    }

    public void setLaunchDelegate(AutoLaunchDelegate launchDelegate) {
        this.launchDelegate = launchDelegate;
    }

}
