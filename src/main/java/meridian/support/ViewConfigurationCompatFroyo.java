/*
 * Forwards the paging touch slop lookup to ViewConfiguration, annotated for API level 8.
 */
package meridian.support;

import android.annotation.TargetApi;
import android.view.ViewConfiguration;

@TargetApi(8)
class ViewConfigurationCompatFroyo {

    public static int getScaledPagingTouchSlop(ViewConfiguration config) {
        return config.getScaledPagingTouchSlop();
    }

}
