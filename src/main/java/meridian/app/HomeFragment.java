package meridian.app;

import android.content.Intent;

import meridian.activity.TemplateViewFragmentLegacy;
import meridian.model.App;

/**
 * HomeFragment is a {@link TemplateViewFragmentLegacy} that points to
 * the home template. Clients should use {@link #createIntent(App)} to ensure
 * {@link #getDefaultIntent()} will route correctly.
 */
public class HomeFragment extends TemplateViewFragmentLegacy {
	
	public static Intent createIntent(App app) {
		// The "home" template ID is what routes this fragment to the home template.
		return new Intent(app.getContext(), HomeFragment.class).putExtra("meridian.TemplateId", "home");
	}

	@Override
	protected boolean isHeaderVisible() {
		return false;
	}

	@Override
	protected Intent getDefaultIntent() {
		App app = App.getCurrent();
		return HomeFragment.createIntent(app);
	}
}
