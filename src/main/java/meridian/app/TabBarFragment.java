package meridian.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.Theme;
import meridian.view.TabBar;

/**
 * The place browser's tab bar: Nearby, Recent and Favorites, in that order, so a selection's index
 * is the list to show. Selections go to the listener given before the view is made.
 */
public class TabBarFragment extends Fragment {

	private TabBar.Listener listener;

	public void setTabBarListener(TabBar.Listener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Theme theme = Theme.meridianTheme(getActivity());
		TabBar tabBar = new TabBar(getActivity(), theme);
		// Padding is in raw pixels, as in TabbedListLayout.
		tabBar.setPadding(10, 10, 10, 10);
		tabBar.setBackgroundDrawable(theme.getBarBackground());
		// The tab order fixes the index sent to the listener: 0 Nearby, 1 Recent, 2 Favorites.
		tabBar.addTab(getString(R.string.header_nearby));
		tabBar.addTab(getString(R.string.header_recent));
		tabBar.addTab(getString(R.string.header_favorites));
		// The listener is read only when the view is made. setTabBarListener called later does not
		// reach this TabBar.
		tabBar.setListener(listener);
		return tabBar;
	}
}
