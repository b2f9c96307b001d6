/*
 * Sends GCM broadcasts to GCMIntentService; the returned string must match that service's package
 * and class name, or delivery stops.
 */
package meridian.app;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "meridian.app.GCMIntentService";
    }
}
