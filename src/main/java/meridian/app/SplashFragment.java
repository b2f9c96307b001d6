/*
 * Declares a fragment that adds nothing to Fragment's own behavior.
 */
package meridian.app;

import android.support.v4.app.Fragment;

public class SplashFragment extends Fragment {
}
