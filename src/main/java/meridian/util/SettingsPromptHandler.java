package meridian.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Date;

import meridian.activity.UserPreferenceActivity;
import meridian.activity.UserPreferenceLegacyActivity;
import meridian.lib.R;

/**
 * This class helps to provide user friendly messages related to missing or
 * incorrectly configured settings on an android device for location updates
 * (setting GPS to on and re-enabling WIFI)
 * 
 * 
 */
public class SettingsPromptHandler {

    /**
     * A interface specification so we can have callbacks after the prompting
     * has ended.
     */
    public static interface SettingsPromptRefreshListener {
	/**
	 * This fires after the cancel button is pressed.
	 */
	public void canceled();

	/**
	 * This fires after a connection is made.
	 */
	public void refresh();
    }

    /**
     * Reports whether WIFI is turned on.
     * 
     * @param context
     * @return
     */
    public static boolean isWifiEnabled(Context context) {
	// The application context is used for the Wi-Fi service, so the manager is not tied to the
	// caller's context.
	WifiManager wifiMan = (WifiManager) context.getApplicationContext()
		.getSystemService(Context.WIFI_SERVICE);

	return wifiMan.isWifiEnabled();
    }

    /**
     * How long to go between asking user to have things on.
     */
    private final static long STANDOFF = 1000 * 60 * 60 * 24;

    /**
     * The wifi off setting storage key.
     */
    private final static String LAST_WIFI_PROMPT_KEY = "MeridianWifiUserDataLastPrompt";

    /**
     * The location prompt date setting storage key.
     */
    private final static String LAST_LOCATION_PROMPT_KEY = "MeridianLocationUserDataLastPrompt";

    /**
     * Checks to make sure we should even show a dialog, we need WIFI to be on.
     * 
     * @param context
     * @return
     */
    public static boolean shouldPromptForWifi(Context context) {
	if (!isWifiEnabled(context)) {
	    // I am a power user, so I don't want to be yelled at.
	    if (UserSettings.allowLocation(context)) {
		// We have not checked recently
		Date next = getNextWifiPromptDate(context);
		// With no stored date the default is one second ago, so the first check returns true.
		return next.before(new Date());
	    }

	    // Kill the dialog if we do not allow location
	    return false;
	}

	// Kill the dialog if wifi is already on.
	return false;
    }

    /**
     * Checks to make sure we should even show a dialog, we need location on.
     * 
     * @param context
     * @return
     */
    public static boolean shouldPromptForLocationSetting(Context context) {

	// The prompt is shown only when the app's own location setting is off, not based on the system
	// setting.
	if (!UserSettings.allowLocation(context)) {
	    // We have not checked recently
	    Date next = getNextLocationPromptDate(context);
	    return next.before(new Date());
	}

	// Turn signals on, we do not need the user stopping us because we are
	// clearly well behaved.
	return false;
    }

    /**
     * Reports if the device has internet connection through WiFi?
     * @param context
     * @return
     */
    public static boolean isWIFIConnected(Context context) {
	ConnectivityManager connManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo mWifi = connManager
		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	// A device without Wi-Fi hardware has no Wi-Fi NetworkInfo.
	return mWifi != null && mWifi.isConnected();
    }

    /**
     * Prompts the user to log in to a captive network.
     * 
     * @param context
     * @return
     */
    public static BroadcastReceiver promptForCaptiveNetwork(final Context context) {
	return promptForCaptiveNetwork( context ,null );
    }
    
    /**
     * Prompts the user to log in to a captive network.
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static BroadcastReceiver promptForCaptiveNetwork(final Context context, final SettingsPromptRefreshListener listener) {

	// The receiver calls refresh once any network is connected; it is registered only after the
	// user chooses cellular, and the caller must unregister it.
	BroadcastReceiver reciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo net = connectivityManager.getActiveNetworkInfo();
                if (net != null && net.isConnected() && listener != null) {
                    listener.refresh();
                }
            }
        };
	
	AlertDialog.Builder builder = null;
	if (android.os.Build.VERSION.SDK_INT >= 11) {
	    builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	} else {
	    builder = new AlertDialog.Builder(context);
	}
	builder.setCancelable(true);
	final Context con = context;
	
	builder.setPositiveButton(
		R.string.mr_prompt_captive_network_login, 
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    if (con != null) {
			// Opening a plain http page lets the portal redirect the browser to its login screen.
			con.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri
					.parse("http://www.google.com")));
		    }
		}
	    }
	);

	// If WIFI is connected
	if (isWIFIConnected( context )) {
	    // We should warn the user
	    builder.setTitle(R.string.mr_prompt_captive_network_wifi_title);

	    final BroadcastReceiver receiver = reciever;
	    // Clicks for cell
	    builder.setNeutralButton(
		    R.string.mr_prompt_captive_network_wifi_use_cell,
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    if (con != null) {
				WifiManager wifiMan = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				for (WifiConfiguration conf : wifiMan
					.getConfiguredNetworks()) {
				    // Disabling the matching saved network keeps the device from reconnecting to
				    // the portal right away.
				    if (conf.SSID
					    .equalsIgnoreCase(wifiInfo.getSSID())) {
					wifiMan.disableNetwork(conf.networkId);
				    }
				}
				wifiMan.disconnect();
				
				if (listener != null) {
				    // Registered with the dialog's context; the returned receiver is the same
				    // instance, so the caller can unregister it.
				    con.registerReceiver(receiver, new IntentFilter(
					    ConnectivityManager.CONNECTIVITY_ACTION));
				}
			    }
			}
		    }
	    );
	} else {
	    // Not on WIFI, so the captive network is on the cell connection
	    builder.setTitle(R.string.mr_prompt_captive_network_cell_title);
	} 

	// If they hit the back button
	builder.setOnCancelListener(
		new DialogInterface.OnCancelListener () {

		    @Override
		    public void onCancel(DialogInterface dialog) {
			if (listener != null) {
			    listener.canceled();
			}
		    }
	    }
	);
	
	// Display the dialog
	AlertDialog wifiDialog = builder.create();
	// The context must be able to show a dialog, such as an Activity.
	wifiDialog.show();
	
	if (listener == null) {
	    // Without a listener the receiver is never registered, so null is returned and there is
	    // nothing to unregister.
	    reciever = null;
	}
	
	return reciever;
    }

    /**
     * Prompts user to turn on location services.
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static boolean promptForSystemLocation(Context context) {
	// Returns false when no dialog was shown, either because location is allowed or the 24-hour
	// snooze has not passed.
	if (!SettingsPromptHandler.shouldPromptForLocationSetting(context)) {
	    return false;
	}
	
	AlertDialog.Builder builder = null;
	// Here we just ask the user for configuration help
	if (android.os.Build.VERSION.SDK_INT >= 11) {
	    builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	} else {
	    builder = new AlertDialog.Builder(context);
	}
	builder.setCancelable(true);
	final Context con = context;
	builder.setTitle(R.string.mr_prompt_enable_location_title);
	builder.setMessage(R.string.mr_prompt_enable_location_message);
	builder.setNeutralButton(R.string.mr_prompt_enable_location_negative,
		new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		if (con != null) {
		    // Make sure we do not bother them for location for a while
		    long nextTime = System.currentTimeMillis() + STANDOFF;
		    // Snoozes this prompt for 24 hours from the time of the click.
		    SettingsPromptHandler.setNextLocationPromptDate(con, nextTime);
		    
		    dialog.cancel();
		}
	    }
	});
	builder.setPositiveButton(R.string.mr_prompt_enable_location_settings,
		new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		// Newer and legacy preference screens are chosen by the same API 11 cutoff used for the
		// dialog theme.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
		    con.startActivity(new Intent(con, UserPreferenceActivity.class));
		} else {
		    con.startActivity(new Intent(con, UserPreferenceLegacyActivity.class));
		}
	    }
	});
	
	// Display the dialog
	AlertDialog wifiDialog = builder.create();
	wifiDialog.show();
	
	return true;
    }

    /**
     * Prompts user to turn on WIFI.
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static BroadcastReceiver promptForWifiLocation(final Context context, final SettingsPromptRefreshListener listener) {
	// Null means no dialog was shown, the same as when a dialog is shown with no listener.
	if (!SettingsPromptHandler.shouldPromptForWifi(context)) {
	    return null;
	}
	
	final BroadcastReceiver reciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo net = connectivityManager.getActiveNetworkInfo();
                if (net != null && net.isConnected() && listener != null) {
                    listener.refresh();
                }
            }
        };
	
	AlertDialog.Builder builder = null;
	// Here we just ask the user for configuration help
	if (android.os.Build.VERSION.SDK_INT >= 11) {
	    builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	} else {
	    builder = new AlertDialog.Builder(context);
	}
	builder.setCancelable(true);
	final Context con = context;

	builder.setTitle(R.string.mr_prompt_enable_wifi_title);
	builder.setMessage(R.string.mr_prompt_enable_wifi_message);
	builder.setNeutralButton(R.string.mr_prompt_enable_wifi_negative,
		new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		if (con != null) {
		    // Make sure we do not bother them for WIFI for a while
		    long nextTime = System.currentTimeMillis() + STANDOFF;
		    SettingsPromptHandler.setNextWifiPromptDate(con, nextTime);
		    dialog.cancel();
		}
	    }
	});
	builder.setPositiveButton(R.string.mr_prompt_enable_wifi_settings,
		new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		con.startActivity(new Intent(
			android.provider.Settings.ACTION_WIFI_SETTINGS));
		
		if (listener != null) {
		    // Registered only after the settings screen is opened, so refresh fires when Wi-Fi
		    // then connects; the caller must unregister the returned receiver.
		    con.registerReceiver(reciever, new IntentFilter(
			    ConnectivityManager.CONNECTIVITY_ACTION));
		}
	    }
	});
	// Display the dialog
	AlertDialog wifiDialog = builder.create();
	wifiDialog.show();
	
	// The receiver is returned even if it is never registered, so unregistering it may throw.
	return reciever;
    }
    
    /**
     * Updates the shared preferences so we do not ask the user about the wifi
     * prompt for a while.
     * @param context
     * @param timeMillis
     */
    private static void setNextWifiPromptDate(Context context, long timeMillis) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context.getApplicationContext());
	// commit() writes synchronously so the snooze takes effect before the next check.
	prefs.edit().putLong(LAST_WIFI_PROMPT_KEY, timeMillis).commit();
    }

    /**
     * Gets the date for the next possible wifi prompt.
     * @param context
     * @return 
     */
    private static Date getNextWifiPromptDate(Context context) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context.getApplicationContext());
	// The stored value is the next allowed time, not the last prompt time, despite the key name.
	long nextTime = prefs.getLong(LAST_WIFI_PROMPT_KEY,
		System.currentTimeMillis() - 1000);
	return new Date(nextTime);
    }

    /**
     * Gets the date for the next possible location setting prompt.
     * @param context
     * @return 
     */
    private static Date getNextLocationPromptDate(Context context) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context.getApplicationContext());
	long nextTime = prefs.getLong(LAST_LOCATION_PROMPT_KEY,
		System.currentTimeMillis() - 1000);
	return new Date(nextTime);
    }

    /**
     * Updates the shared preferences so we do not ask the user about the
     * location prompt for a while.
     * @param context
     * @param timeMillis
     */
    private static void setNextLocationPromptDate(Context context, long timeMillis) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context.getApplicationContext());
	prefs.edit().putLong(LAST_LOCATION_PROMPT_KEY, timeMillis).commit();
    }
}
