package meridian.util;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Device and build values shared by the whole app; call init before using dp or sp.
 */
public class Dev {
	// Version
	public static final String SDK_BUILD = "1.1.0.1";
	
	// Build
	public static boolean DEBUG = false;
	
	// Application Specific
	public static boolean IS_WHITELABEL = false;
	private static final String MERIDIAN_PACKAGE_NAME = "meridian.app";
	
	// Device
	public static float DENSITY;
	/**
	 * These stay 0 until init runs, so dp and sp return 0 before that.
	 */
	public static int DENSITY_DPI;
	public static float SCALED_DENSITY;
	
	/**
	 * Call when application is starting to read the display metrics
	 * and detect whitelabel builds.
	 */
	public static void init (Context appContext) {
		final DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		DENSITY = metrics.density;
		DENSITY_DPI = metrics.densityDpi;
		SCALED_DENSITY = metrics.scaledDensity;
		// Any package name other than the main app's marks the build as whitelabel.
		IS_WHITELABEL = !appContext.getApplicationContext().getPackageName().equals(Dev.MERIDIAN_PACKAGE_NAME);
	}
	
	/**
	 * Converts density independent pixel (dp) to physical pixels for
	 * absolute values.
	 */
	public static int dp (int dp) {
		// The result is truncated, not rounded; for example, 3dp at density 1.5 gives 4.
		return (int) (dp * DENSITY);
	}
	
	/**
	 * Truncated conversion to scaled density pixels. Use only for
	 * absolute values.
	 */
	public static int sp (int scaledPx) {
		return (int) (scaledPx * SCALED_DENSITY);
	}
	
	/**
	 * Returns "AN-" + device id
	 */
	public static String getDeviceID (Context appContext) {
		// Throws if the telephony service is unavailable; a device without an id gives "AN-null".
		return "AN-"+((TelephonyManager) appContext.getSystemService(
				Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * Retrieves system-wide language code
	 * @return lowercase alpha-2, ISO 639-1 language code or a lowercase language code (alpha-2, ISO 639-1) concatenated with an alpha-2, ISO 3166-1
	 * region code, separated by a dash
	 */
	public static String getLanguageCode () {
		String language = Locale.getDefault().getLanguage();
		String region = Locale.getDefault().getCountry();
		// Without a region only the language is returned, and it is not lowercased here. For
		// example, en and US give "en-us".
		if (region != null && region.length()>0)
			language = (language + "-" + region).toLowerCase(Locale.US);
		return language;
	}
	
	/**
	 * Converts an ARGB 8888 color to legacy, 16-bit display
	 * colors.
	 */
	public static int toRGB565 (int argb8888color) {
		// Drops the low 3, 2 and 3 bits to match 5-6-5 precision; for example, red 0xFF becomes
		// 0xF8. Alpha is always opaque.
		int r = (Color.red(argb8888color) >> 3 ) << 3;
		int g = (Color.green(argb8888color) >> 2 ) << 2;
		int b = (Color.blue(argb8888color) >> 3 ) << 3;
		return Color.argb(0xff, r, g, b);
	}
	
	public static boolean supportsGoogleMapView () {
		boolean supportsMapView = false;
		try {
			// Probes for the maps library at runtime so there is no hard dependency on it.
			Class.forName("com.google.android.maps.MapView");
			supportsMapView = true;
		} catch (ClassNotFoundException e) {}
		return supportsMapView;
	}
	
	public static void memlog (String message) {
		// The null array passes no format arguments, so the message must contain no format
		// specifiers.
		memlog(message, (Object[])null);
	}
	
	public static void memlog (String message, Object... messageArgs) {
		Log.d("Memory", String.format(message, messageArgs));
	}
}
