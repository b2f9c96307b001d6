package meridian.app;

/**
 * The build's configuration. Empty strings and false give the generic place browser with GCM push;
 * APP_ID makes a branded app that opens that place, ORG_ID an organisation's place list.
 */
public class whitelabel {
	/**
	 * Mutable statics, not constants, so callers read these at run time rather than having them
	 * inlined when compiled.
	 */
	public static String APP_ID = "";
	public static String ORG_ID = "";
	public static String BUNDLE_ID = "";
	public static String ANALYTICS_ID = "";
	public static String GCM_SENDER = "";
	public static String UA_PROD_KEY = "";
	public static String UA_PROD_SECRET = "";
	public static String UA_DEV_KEY = "";
	public static String UA_DEV_SECRET = "";
	public static boolean PUSH_ENABLED = false;
	public static boolean UA_TRACK_LOCATION = false;
	public static boolean FORCE_DEVELOPMENT = false;
	public static boolean ALLOW_SSL = true;
}
