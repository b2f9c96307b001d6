package meridian.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import meridian.server.MeridianUri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a few utilities for web access. Such as http GET requests and
 * download to bitmap.
 * 
 * 
 */
public class Net {

    /**
     * Does a quick network warm up by attempting to use the DNS to lookup
     * domain in question.
     * 
     * @param host
     */
    public static void jankyDNSWarmUp(String host) {
	// Up to five lookups; the first success ends the loop, and all failures are ignored so the
	// real request still runs.
	int count = 0;
	while (count < 5) {
	    count++;
	    try {
		InetAddress.getByName(host);
		break;
	    } catch (Exception e) {
		continue;
	    }

	}
    }

    /**
     * Gets a input stream of the provided url uri.
     * 
     * @param uri
     * @param useCaches
     * @return
     */
    public static InputStream getStream(Uri uri, boolean useCaches) {
	// The purified uri is what is fetched, not the one passed in.
	uri = MeridianUri.purifiedUri(uri);

	try {
	    jankyDNSWarmUp(uri.getHost());
	    URL url = new URL(uri.toString());
	    URLConnection conn = url.openConnection();

	    // Build the Accept-Language value from the default locale
	    String lang = Locale.getDefault().getLanguage();
	    String country = Locale.getDefault().getCountry();
	    if (country != null && country.length() > 0) {
		// For language "en" and country "US" this sends "en-us"; with no country only the bare
		// language is sent.
		lang = (lang + "-" + country).toLowerCase(Locale.US);
	    }

	    conn.setRequestProperty("Accept-Language", lang);

	    // Ten seconds to read and six to connect, so a stalled server gives null instead of
	    // blocking the caller indefinitely.
	    conn.setReadTimeout(10000);
	    conn.setConnectTimeout(6000);
	    conn.setUseCaches(useCaches);

	    // The caller owns this stream and must close it.
	    InputStream in = conn.getInputStream();
	    return in;

	} catch (MalformedURLException e) {
	    if (Dev.DEBUG) {
		Log.w("Net Error", "Malformed URL: " + e.getLocalizedMessage(),
			e);
	    }
	} catch (IOException e) {
	    if (Dev.DEBUG) {
		Log.w("Net Error",
			"Error accessing network: " + e.getLocalizedMessage(),
			e);
	    }
	}

	// Reached on a malformed URL or any I/O failure; callers treat null as "no data".
	return null;
    }

    /**
     * Downloads a the data provide at the uri as a string, this assumes the
     * server will not change the responce data dynamically. It first checks the
     * http cache for the data.
     * 
     * @param uri
     * @return the data as a string
     */
    public static String getString(Uri uri) {
	return getString(uri, true);
    }

    /**
     * Downloads a the data provide at the uri as a string, this assumes the
     * server will not change the responce data dynamically.
     * 
     * @param uri
     * @param useCaches
     *            whether or not to use the http cache resource for this
     *            operation.
     * @return the data as a string
     */
    public static String getString(Uri uri, boolean useCaches) {
	InputStream in = getStream(uri, useCaches);

	String s = null;
	if (in != null) {
	    // Null from getStream yields null here rather than an empty string.
	    s = Io.readString(in);
	}
	return s;
    }

    /**
     * Downloads a the data provide at the uri as a JSON object, this assumes
     * the server will not change the responce data dynamically.
     * 
     * @param uri
     * @return the data as a JSON object
     */
    public static JSONObject getJSON(Uri uri) {
	return getJSON(uri, true);
    }

    /**
     * Downloads a the data provide at the uri as a JSON object, this assumes
     * the server will not change the responce data dynamically.
     * 
     * @param uri
     * @param useCaches
     *            whether or not to use the http cache resource for this
     *            operation.
     * @return the data as a JSON object
     */
    public static JSONObject getJSON(Uri uri, boolean useCaches) {
	JSONObject json = null;
	try {
	    String js = getString(uri, useCaches);
	    if (js != null) {
		// A body that is not a JSON object is logged in debug builds and returns null.
		json = new JSONObject(js);
	    }

	} catch (JSONException e) {
	    if (Dev.DEBUG) {
		e.printStackTrace();
	    }
	}
	return json;
    }

    /**
     * Downloads a the data provide at the uri as a bitmap image, this assumes
     * the server will not change the responce data dynamically.
     * 
     * @param uri
     * @return the data as a bitmap image
     */
    public static Bitmap getBitmap(Uri uri) {
	return getBitmap(uri, null, true);
    }

    /**
     * Downloads a the data provide at the uri as a bitmap image, this assumes
     * the server will not change the responce data dynamically.
     * 
     * @param uri
     * @param opts
     *            bitmap factory compression options to pass to bitmap creation
     *            system.
     * @return the data as a bitmap image
     */
    public static Bitmap getBitmap(Uri uri, BitmapFactory.Options opts) {
	return getBitmap(uri, opts, true);
    }

    /**
     * Downloads a the data provide at the uri as a bitmap image, this assumes
     * the server will not change the responce data dynamically.
     * 
     * @param uri
     * @param opts
     *            bitmap factory compression options to pass to bitmap creation
     *            system.
     * @param useCaches
     *            whether or not to use the http cache resource for this
     *            operation.
     * @return the data as a bitmap image
     */
    public static Bitmap getBitmap(Uri uri, BitmapFactory.Options opts,
	    boolean useCaches) {
	InputStream in = getStream(uri, useCaches);

	Bitmap image = null;
	if (in != null) {
	    // Returns null if the stream is null or the bytes do not decode to an image.
	    try {
		image = BitmapFactory.decodeStream(in, null, opts);
	    } finally {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    }
	}

	return image;
    }

    /**
     * Posts the given string to the uri and returns the response body.
     * 
     * @param uri
     * @param post
     *            the body to send.
     * @return the response as a string, or null on failure
     */
    public static String postString(Uri uri, String post) {
	try {
	    URL url = new URL(uri.toString());
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setDoOutput(true);
	    conn.setRequestMethod("POST");
	    // The length is counted in the platform default charset, and PrintWriter writes in the
	    // same default charset, so the declared length matches the bytes sent.
	    conn.setFixedLengthStreamingMode(post.getBytes().length);
	    PrintWriter out = new PrintWriter(conn.getOutputStream());
	    out.print(post);
	    // Closing the writer ends the body; the response can only be read after that.
	    out.close();

	    String res = Io.readString(conn.getInputStream());
	    return res;
	} catch (MalformedURLException e) {
	} catch (IOException e) {
	}
	// Any failure, including an HTTP error status, ends here with null.
	return null;
    }

    /**
     * The url we request in order to reveal captive network portals.
     */
    private static final String NET_CAPTIVE_PORTAL_204_GENERATOR = "http://clients1.google.com/generate_204";

    /**
     * The number of milliseconds we wait before attempt to use the network
     * before we assume it is not available.
     */
    private static final int NET_CAPTIVE_PORTAL_TIMEOUT = 2000;

    /**
     * Checks to see if the network connection has specific captive network
     * portal type of setup. (if it redirects until someone goes through a
     * screen to agree to EULA or pay some money.
     * 
     * @param context
     * @return
     */
    public static boolean isCaptiveNetwork(Context context) {
	HttpURLConnection urlConnection = null;
	try {
	    URL url = new URL(NET_CAPTIVE_PORTAL_204_GENERATOR);

	    urlConnection = (HttpURLConnection) url.openConnection();
	    // Redirects must not be followed, since a portal's redirect is what reveals it; following
	    // it could hide the non-204 code.
	    urlConnection.setInstanceFollowRedirects(false);

	    // Must be short...
	    urlConnection.setConnectTimeout(Net.NET_CAPTIVE_PORTAL_TIMEOUT);
	    urlConnection.setReadTimeout(Net.NET_CAPTIVE_PORTAL_TIMEOUT);
	    urlConnection.setUseCaches(false);
	    urlConnection.getInputStream();

	    // Only an exact 204 means open internet; any other code, such as a portal's 200 or 302,
	    // counts as captive.
	    return (urlConnection.getResponseCode() != 204);
	} catch (SocketTimeoutException e) {
	    // If we timeout and only Wifi is connected then it is possibly
	    // captive portal warning screen requiring user intervention
	    return isWifiConnected(context);
	} catch (IOException e) {
	} finally {
	    if (urlConnection != null) {
		urlConnection.disconnect();
	    }
	}

	// Other I/O errors count as not captive, so having no network at all is not reported as a
	// portal.
	return false;
    }

    /**
     * Checks to see if a wifi connection is established.
     * 
     * @param context
     * @return
     */
    private static boolean isWifiConnected(Context context) {
	ConnectivityManager connManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo mWifi = connManager
		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	// A null NetworkInfo, such as on a device with no Wi-Fi, counts as not connected.
	return (mWifi != null && mWifi.isConnected());
    }

    /**
     * Gets the the user devices mac address.
     * 
     * @param context
     * @return
     */
    public static String getMACAddress(Context context) {
	String mac = null;
	WifiManager wifiMan = (WifiManager) context
		.getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInf = wifiMan.getConnectionInfo();
	String macAddress = wifiInf.getMacAddress();
	if (macAddress != null && macAddress.length() > 0) {
	    mac = macAddress;
	} else {
	    // The WifiManager address is used as returned; only the interface fallback below is
	    // lowercased.
	    if (android.os.Build.VERSION.SDK_INT >= 9) {
		// Interfaces are tried in this order, and the first non-empty address wins.
		String interfaces[] = new String[] { "wlan0", "eth0", "dummy0" };
		for (String i : interfaces) {
		    String addr = getMACAddress(i);
		    if (addr != null && addr.length() > 0) {
			macAddress = addr;
			break;
		    }
		}

		if (macAddress != null && macAddress.length() > 0) {
		    mac = macAddress.toLowerCase(Locale.US);
		}
	    }
	}

	return mac;
    }

    /**
     * Fetches the MAC address given for the particular interface name if it
     * exists.
     * 
     * @param interfaceName
     * @return
     */
    @SuppressLint("NewApi")
    private static String getMACAddress(String interfaceName) {
	String mac = null;
	if (android.os.Build.VERSION.SDK_INT >= 9) {
	    interfaceName = interfaceName.toLowerCase(Locale.US);
	    try {
		NetworkInterface intf = NetworkInterface
			.getByName(interfaceName);
		if (intf != null) {
		    byte[] hard = intf.getHardwareAddress();
		    mac = parseMACBytes(hard);
		}
	    } catch (Exception ex) {
	    }
	}

	return mac;
    }

    /**
     * Converts bytes into a string.
     * 
     * @param mac
     * @return
     */
    private static String parseMACBytes(byte[] mac) {
	if (mac != null) {
	    StringBuilder buf = new StringBuilder();
	    for (byte b : mac) {
		// Each byte gives two uppercase hex digits and a colon, e.g. {0x0A, 0xFF} becomes "0A:FF:"
		// before the trailing colon is removed.
		buf.append(String.format("%02X:", b));
	    }
	    if (buf.length() > 0) {
		buf.deleteCharAt(buf.length() - 1);
	    }
	    String s = buf.toString();
	    // An empty hardware address gives null rather than "".
	    return s.length() > 0 ? s : null;
	}

	return null;
    }
}
