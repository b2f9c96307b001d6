/*
 * Builds service URIs: API paths get a base chosen from a system property override or the
 * https/http default, plus an app level query parameter and a development flag in debug builds.
 * Image URLs get a size suffix derived from the screen when no size is given. A process-wide SSL
 * switch, set through setUseSSL, is read both when choosing the API base and by purifiedUri, which
 * rewrites https to http.
 */
package meridian.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.net.URL;
import java.util.Locale;

import meridian.layout.LayoutHelper;
import meridian.model.App;
import meridian.util.Dev;

public class MeridianUri {

    public static final String MERIDIAN_HOST = "mapservice.example";
    private static final String MERIDIAN_API_PATH  = MERIDIAN_HOST + "/api";
    public static final String MERIDIAN_APP_LEVEL = "6";

    //
    // Core API URL construction
    //

    private static boolean ALLOW_SSL = true;

    /**
     * Affects only later calls; URIs already built keep their scheme.
     */
    public static void setUseSSL(boolean allowSSL) {
        ALLOW_SSL = allowSSL;
    }

    public static String getMeridianAPI() {
        return getMeridianAPI(true);
    }

    public static String getMeridianAPI(boolean https) {
        // The system property meridian.api (a whole base, e.g. http://127.0.0.1:8089/api) replaces the default.
        if (System.getProperty("meridian.api") != null) {
            return System.getProperty("meridian.api");
        } else if (https && ALLOW_SSL) {
            return "https://" + MERIDIAN_API_PATH;
        } else {
            return "http://" + MERIDIAN_API_PATH;
        }
    }

    public static Uri create(String path) {
        String resolved = getMeridianAPI() + "/" + path;

        // Append API Level to end of API URLS
        resolved += (resolved.indexOf("?") > -1) ? "&" : "?";
        // Example: create("maps?id=1") yields the base plus /maps?id=1&app_level=6.
        resolved += "app_level=" + MERIDIAN_APP_LEVEL;

        if (Dev.DEBUG) {
            // Added after app_level, so the & separator is always correct here.
            resolved += "&development=true";
            System.out.println("API: " + resolved);
        }

        return Uri.parse(resolved);
    }

    /**
     * Returns null when the URI cannot form a URL; the exception is only printed.
     */
    public static URL createURL(String path) {
        URL url = null;

        try {
            Uri uri = create(path);
            url = new URL(uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }


    //
    // GAE Image URL construction
    //

    public static Uri GAEImageUri(String URLString, int size) {
        return GAEImageUri(URLString, size, false);
    }

    @SuppressLint("NewApi")
    public static Uri GAEImageUri(String URLString, int size, boolean centerSquareCrop) {
        if (URLString == null) {
            return null;
        }

        // If no parameter is specified for target size, determine the ideal max size based on screen
        if (size <= 0 && App.getCurrent().getContext() != null) {
            Context context = App.getCurrent().getContext();

            // Before Honeycomb MR2, Display.getWidth and getHeight stand in for getSize; both
            // branches take the longer side.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                size = Math.max(d.getWidth(), d.getHeight());
            } else {
                Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point p = new Point();
                d.getSize(p);
                size = Math.max(p.x, p.y);
            }
        }

        // Convert dp to pixels
        size = LayoutHelper.convertDPToPix(App.getCurrent().getContext(), size);
        // Values above 1000, and zero or negative ones, become 1000.
        if (size > 1000 || size <= 0) {
            size = 1000;
        }

        // Append the size suffix and center crop the image, if requested
        String resizeSuffix = String.format(Locale.US, "=s%d%s", size, centerSquareCrop ? "-c" : "");
        // Example: size 480 with cropping appends =s480-c to the URL.
        return Uri.parse(URLString + resizeSuffix);
    }


    //
    // Other URI fix ups
    //

    public static Uri purifiedUri(Uri uri) {
        // Only https is rewritten, and only while SSL is disabled; other URIs pass through
        // unchanged.
        if (!ALLOW_SSL && uri.getScheme().equalsIgnoreCase("https")) {
            Uri.Builder b = uri.buildUpon();
            b.scheme("http");
            uri = b.build();
        }
        return uri;
    }

}
