/*
 * Reads and writes app-wide settings in the default SharedPreferences of the application context.
 * Defaults come from boolean resources or literals. Several location flags are chained, so a child
 * flag is on only when the flags it calls are also on. syncSettings builds a JSON report of the
 * device, the app and the current flags, then hands it to SettingsSyncTask. That task posts the
 * report off the main thread and retries a failed post after a delay. The stored install id, user
 * id and registration id are all part of that report.
 */
package meridian.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

import meridian.lib.R;
import meridian.server.MeridianUri;

import org.json.JSONObject;

public class UserSettings 
{
	// Global User settings for Meridian

	public static boolean allowLocation (Context context) {
		return getBool (context, "allow_location", context.getResources().getBoolean(R.bool.allow_location));
	}
	
	public static boolean allowWifiLocation (Context context) {
		// True only when both allow_wifi_location and the master allow_location flag are set, so
		// turning location off also turns this off whatever its own value.
		return getBool (context, "allow_wifi_location", context.getResources().getBoolean(R.bool.allow_wifi_location)) && allowLocation(context);
	}
	
	public static boolean allowLocationProviderQUIPS(Context context)
	{
		// Goes through allowWifiLocation, so allow_quips, allow_wifi_location and allow_location
		// must all hold.
		return getBool(context, "allow_quips", true) && allowWifiLocation(context);
	}
	
	public static boolean allowQUIPSdebugLogging(Context context)
	{
		return getBool(context, "allow_quips_debug_logging", true);
	}

	public static boolean allowLocationProviderQUIPSDownsample(Context context)
	{
		return getBool(context, "quips_downsample", true);
	}
	
	public static String getQUIPSDownsamplePeriod(Context context)
	{
		// Stored and returned as text rather than a number; the default is "2.0".
		return getString(context, "quips_downsample_period", "2.0");
	}
	
	public static boolean allowQUIPSAveraging(Context context)
	{
		return getBool(context, "quips_average", true);
	}
	
	public static boolean allowQUIPSAveragingRemoveOutliers(Context context)
	{
		return getBool(context, "quips_average_trim_outliers", true);
	}
	
	public static boolean allowQUIPSAveragingWeightForward(Context context)
	{
		return getBool(context, "quips_average_weighting", true);
	}
	
	public static boolean allowLocationProviderSystem(Context context)
	{
		return getBool(context, "allow_system_location", context.getResources().getBoolean(R.bool.allow_system_location)) && allowLocation(context);
	}
	
	public static boolean allowLocationProviderMSE (Context context)
	{
		// Like the QUIPS flag, this needs allow_mse plus both the wifi and the master location
		// flags.
		return getBool(context, "allow_mse", true) && allowWifiLocation(context);
	}

	public static boolean allowStartScanLoop (Context context) {
		return getBool (context, "allow_scanloop", true);
	}
	
	public static boolean allowPush(Context context)
	{
		return getBool(context, "allow_push", context.getResources().getBoolean(R.bool.allow_push));
	}

	public static boolean allowLocationBasedPush (Context context)
	{
		return getBool (context, "allow_push_location", context.getResources().getBoolean(R.bool.allow_loaction_push));
	}

	public static boolean shouldDisplayBuildSDKBuildNumber(Context context) {
		return getBool(context, "meridian_display_build", false);
	}
	
	public static String getGCMRegistrationID(Context context) {
		// Null until setGCMRegistrationID stores a value.
		return getString(context, "meridian_gcm_registration_id", null);
	}

	public static void setGCMRegistrationID (Context context, String id) 
	{
		setString(context, "meridian_gcm_registration_id", id);
	}

	public static String getUserID (Context context) {
		return getString(context, "meridian_user_id", null);
	}
	
	public static void setUserID (Context context, String id) {
		
		setString(context, "meridian_user_id", id);
	}
	
	public static long getInstallId (Context context) {
		
		// The current time doubles as a marker. If getLong hands back that same value, no id was
		// stored yet, so it is saved and becomes the install id for every later call. For example,
		// a first call at 1000 ms stores and returns 1000, and a later call at 5000 ms reads back
		// 1000.
		long curTime = System.currentTimeMillis ();
		long installId = getLong (context, "meridian_install_id", curTime);
		if (installId == curTime) {
		
			setLong (context, "meridian_install_id", curTime);
		}
		
		return installId;
	}
	
	// Global getters/setters
	
	private static long getLong (Context context, String key, long dflt) {
		
	    // Always goes through the application context, so the same default preference file is
	    // reached whatever context the caller passes.
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context.getApplicationContext ());
	    long value = settings.getLong (key, dflt);
	    return value;
	}
	
	private static void setLong (Context context, String key, long value) {
		
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context.getApplicationContext ());
	    // commit writes synchronously, so the value is persisted by the time the caller continues.
	    settings.edit ().putLong (key, value).commit ();
	}
	
	private static boolean getBool (Context context, String key, boolean dflt) {
		
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context.getApplicationContext());
	    boolean value = settings.getBoolean(key, dflt);
	    return value;
	}

	private static String getString (Context context, String key, String dflt) {
		
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context.getApplicationContext());
	    String value = settings.getString(key, dflt);
	    return value;
	}
	
	private static void setString (Context context, String key, String value) {
		
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context.getApplicationContext());
	    settings.edit ().putString (key, value).commit ();
	}

	public static int generateSettingsHash (Context context)
	{
		// The location and push flags that the synced settings carry feed the hash. For example,
		// true, false, true, true format to "truefalsetruetrue", whose String hash is the result.
		return String.format(Locale.US, "%b%b%b%b", allowLocation(context), allowWifiLocation(context), allowPush(context), allowLocationBasedPush(context)).hashCode();
	}
	
	private static String generateSettingsJSON (Context context) {
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);	
		// Stays -1 when the package lookup fails, so the report then carries "-1" as app_version.
		int versionCode = -1; // Set default for unable to load
	    try 
	    {
	        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionCode = pInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException nnfe)
	    {
	    	nnfe.printStackTrace();
	    }

		//Add Settings
	    HashMap<String, Object> json = new HashMap<String, Object>();
		String macAddress = Net.getMACAddress (context);
		// The mac key is left out when no address is found, as foreign_user_id is below, while
		// google_registration_id is put even when null.
		if (macAddress != null) json.put("mac", macAddress);
		
		json.put("package_name", context.getPackageName());
		json.put("app_version", String.valueOf(versionCode));
		json.put("install_key", String.valueOf(getInstallId (context)));
		String foreignId = getUserID(context);
		if (foreignId != null) {

			json.put("foreign_user_id", foreignId);
		}
		json.put("google_registration_id", getGCMRegistrationID(context));

		json.put("platform", "android");
		json.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
		json.put("os_build", android.os.Build.FINGERPRINT);			
		// Builds a lowercase tag from the default locale. For example, language "en" and country
		// "US" give "en-US", lowered to "en-us". With no country, only the language code is sent,
		// unchanged.
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
        if (country != null && country.length() > 0) {
        	language = language + "-" + country;
        	language = language.toLowerCase(Locale.US);
        }
		json.put("language", language);
	
		// True if any one of the GPS, network or passive providers is enabled on the device,
		// independent of the app's own flags sent after it.
		boolean locationAvailable =
			locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			||
			locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			||
			locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
			;
		json.put("location_services_enabled", locationAvailable);
		
		// These four flags are the same ones that generateSettingsHash combines.
		json.put("enable_location", allowLocation (context));
		json.put("enable_wifi_location", allowWifiLocation (context));
		json.put("enable_notifications", allowPush(context));
		json.put("enable_location_notifications", allowLocationBasedPush (context));
		
		JSONObject jsonObject = new JSONObject(json);
		return jsonObject.toString();
	}
	
	/**
	 * Posts a prepared settings string to the devices/register endpoint on a background thread. On
	 * failure it schedules a fresh task with the same string.
	 */
	public static class SettingsSyncTask extends AsyncTask<String, Void, String> {
		
		private String settings = null;
		
		private static final int MAX_TRIES = 4;
		/**
		 * Static, so the failure count is shared by all sync tasks and only a successful post
		 * resets it.
		 */
		private static int tries = 0;
		
	    @Override
	    protected String doInBackground(String... params) {
	    	
			String response = null;
	    	try {
	    		
	    		// Kept on the instance so that onPostExecute can resend the same string on retry.
	    		this.settings = params[0];
	    		// Any exception, including a missing parameter, is printed and leaves response
	    		// null, which onPostExecute treats as a failure.
	    		response = Net.postString(MeridianUri.create("devices/register"), this.settings);
			} 
	    	catch (Exception e) {
				
				e.printStackTrace();
			}
	    	
	        return response;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	if (result != null) {
	    		
	    		tries = 0;
	    	}
	    	else {
	    		
	    		tries++;
	    		// With MAX_TRIES at 4, failures one to four each schedule a retry and the fifth
	    		// stops. The count then stays above the limit, so later failures also stop at once
	    		// until a post succeeds.
	    		if (tries > MAX_TRIES) {
	    			
	    			System.out.println("Syncing Settings : Failed to sync!");
	    		}
	    		else {
	    			
	    			// onPostExecute runs on the main thread, so this Handler posts the retry to
	    			// the main looper two seconds later, which is where AsyncTask.execute must be
	    			// called.
	    			final Handler handler = new Handler();
	    	        handler.postDelayed(new Runnable() {
					
					    @Override
					    public void run() {
						
						    new SettingsSyncTask().execute(settings);
					    }
	    	        }, 2000);
	    		}
	    	}
	    }
	}
	
	public static void syncSettings (Context context)
	{
		// Each call builds a fresh report from the current preferences and starts its own task;
		// calls are not merged.
		String settingsJson = generateSettingsJSON (context);
		if (settingsJson != null) {
			
			new SettingsSyncTask().execute(settingsJson);
		}
	}
}
