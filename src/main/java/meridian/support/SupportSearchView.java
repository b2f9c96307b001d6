/*
 * Wraps the platform SearchView in this class's own listener interfaces, each forwarded one to
 * one, and adds helpers that work on the platform's inner text field. The field is found by
 * searching the view tree, so everything that touches suggestions or the keyboard goes through
 * getTextView.
 */
package meridian.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.SearchView;

/**
 * Search field with suggestions, handing on to the platform SearchView. It shows as a search
 * button at the right until clicked; the listeners take this class's own interfaces.
 */
public class SupportSearchView extends SearchView {

    /**
     * Same methods as the platform's listener, so callers need not depend on the platform
     * interface.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
        boolean onQueryTextChange(String newText);
    }

    public interface OnSuggestionListener {
        boolean onSuggestionSelect(int position);
        boolean onSuggestionClick(int position);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public SupportSearchView(Context context) {
        super(context);
        // the platform's bar of button and field: the button goes to the right
        ((LinearLayout) getChildAt(0)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Asks for suggestions from the first typed character on.
        getTextView().setThreshold(1);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        // Each call replaces the earlier listener with a new wrapper that forwards to the given
        // one.
        super.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public void setOnSuggestionListener(final OnSuggestionListener listener) {
        super.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return listener.onSuggestionSelect(position);
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return listener.onSuggestionClick(position);
            }
        });
    }

    public void setOnCloseListener(final OnCloseListener listener) {
        super.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return listener.onClose();
            }
        });
    }

    /**
     * A setter of its own, so callers need not name the platform setBackground.
     */
    public void setViewBackground(Drawable background) {
        setBackground(background);
    }

    public void dismissSuggestions() {
        // Closes only the suggestion dropdown; the typed text and the focus stay.
        getTextView().dismissDropDown();
    }

    public void setImeVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Showing needs the field itself as the target, while hiding works from the window
            // token of this view.
            imm.showSoftInput(getTextView(), 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * The platform's text field, where the typed text and the suggestion list live.
     */
    private AutoCompleteTextView getTextView() {
        // The tree is searched again on every call; nothing is cached.
        return find(this);
    }

    /**
     * Depth first, in child order: the first AutoCompleteTextView found is returned, or null when
     * there is none.
     */
    private static AutoCompleteTextView find(View view) {
        if (view instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AutoCompleteTextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
