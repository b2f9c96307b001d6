package meridian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import meridian.api.APIHelper;
import meridian.lib.R;
import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.model.App;
import meridian.model.Image;
import meridian.model.Page;
import meridian.model.Placemark;
import meridian.util.AnalyticsHelper;
import meridian.util.Json;
import meridian.util.MeridianResources;
import meridian.view.HeaderView;
import meridian.view.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HostedBrowserActivity extends Activity implements APIHelper.APIResponseListener<Page> {

	/**
	 * Intent extra keys. The page-id key is used on its own; the URL, title and hosted keys are
	 * used together.
	 */
	public static final String HOSTED_BROWSER_PAGE_URI_KEY = "meridian.hb.pageurikey";
	public static final String HOSTED_BROWSER_URL_KEY = "meridian.hb.urlkey";
	public static final String HOSTED_BROWSER_TITLE_KEY = "meridian.hb.titlekey";
	public static final String HOSTED_BROWSER_HOSTED_KEY = "meridian.hb.hostedKey";

	private String url;
	private String title;
	private boolean hosted;
	/**
	 * True while the page must first be fetched by id through the API before any URL is known.
	 */
	private boolean delayedLoad;
	private String page_id;

	private View rootView;
	private FrameLayout frame;
	private WebView webView;
	private HeaderView header;
	private LocationHelper locationHelper;
	private BroadcastReceiver locationUpdatedReceiver;
	private String locationListener;
	/**
	 * Guards registration so the receiver is registered and the location helper acquired at most
	 * once per start/stop pair.
	 */
	private boolean listenForNewLocatons;

	private APIHelper api;

	public HostedBrowserActivity() {
		url = null;
		title = null;
		locationHelper = null;
		locationListener = null;
		hosted = false;
	}

	/**
	 * Only the page id is passed; proccessIntent resolves it later.
	 */
	public static Intent createBrowseIntent(Context context, Page page){
		Intent intent = new Intent( context, HostedBrowserActivity.class );
		intent.putExtra( HOSTED_BROWSER_PAGE_URI_KEY, page.id );
		return intent;
	}

	public static Intent createBrowseIntent(Context context, String page_id) {
		Intent intent = new Intent( context, HostedBrowserActivity.class );
		intent.putExtra( HOSTED_BROWSER_PAGE_URI_KEY, page_id );
		return intent;
	}

	public static Intent createBrowseIntent(Context context, String url, String title, boolean hosted) {
		Intent intent = new Intent(context, HostedBrowserActivity.class);
		intent.putExtra(HOSTED_BROWSER_URL_KEY, url);
		intent.putExtra(HOSTED_BROWSER_TITLE_KEY, title);
		intent.putExtra(HOSTED_BROWSER_HOSTED_KEY, hosted);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field so onConfigurationChanged can set the same view tree again.
		rootView = getLayoutInflater().inflate(R.layout.mr_hosted_browser, null, false);
		rootView.setBackgroundColor(App.getCurrent().theme.getSecondaryColorTinted());
		header = (HeaderView) rootView.findViewById(R.id.mr_header);
		header.setTint( App.getCurrent() );
		frame = (FrameLayout) rootView.findViewById(R.id.mr_frame);
		frame.setBackgroundColor(App.getCurrent().theme.getSecondaryColorTinted());
		setContentView( rootView );
		api = new APIHelper(this);

		locationHelper = new LocationHelper(this);
    	// Created here but registered only in startListening, once a page has set a callback.
    	locationUpdatedReceiver = new BroadcastReceiver() {
    		@Override public void onReceive(Context context, Intent intent) {
    			currentLocationChanged();
    		}
    	};

		initUI();
	}

	@Override
	protected void onDestroy() {
		if( api != null )
			api.release();
		super.onDestroy();
	}

	/**
	 * The WebView is built and loaded only once. Later calls, such as after a configuration
	 * change, just re-add the same view and keep its page. If the intent yields neither a URL nor
	 * a page id to fetch, the activity finishes.
	 */
	protected void initUI() {
		if( webView == null ) {
			webView = new WebView(this);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
			settings.setDatabasePath(getDir("localstorage", 0).getAbsolutePath());

			webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
			webView.setBackgroundColor(App.getCurrent().theme.getSecondaryColorTinted());
			webView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

			proccessIntent( getIntent() );
			if( url == null && !delayedLoad ) {
				this.finish();
				return;
			}
			loadPage();
		}
		frame.addView( webView );
	}

	/**
	 * If App.getCurrent() is null, every field stays unset and initUI finishes. The direct lookup
	 * dereferences the page, so the id must exist in the pages map. If a URL and a non-empty page
	 * id are both given and the first branch does not apply, delayedLoad is set, and loadPage
	 * fetches by id instead of loading the URL.
	 */
	private void proccessIntent( Intent intent ) {
		if( App.getCurrent() != null ) {
			url = intent.getStringExtra(HOSTED_BROWSER_URL_KEY);
			title = intent.getStringExtra(HOSTED_BROWSER_TITLE_KEY);
			hosted = intent.getBooleanExtra(HOSTED_BROWSER_HOSTED_KEY, false);
			String pageId = intent.getStringExtra(HOSTED_BROWSER_PAGE_URI_KEY);
			if (!App.getCurrent().standardUI && url == null && pageId != null) {
				Page page = App.getCurrent().pages.get(pageId);
				url = page.url;
				title = page.name;
			} else if( pageId != null && pageId.length() > 0 ){
				page_id = pageId;
				delayedLoad = true;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The view is removed first because it is about to be added to the frame again, and a view
		// cannot be added while it still has a parent.
		if( webView != null )
			frame.removeView( webView );
		super.onConfigurationChanged(newConfig);
		setContentView( rootView );
		initUI();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		// Does nothing until setLocationListener has stored a callback name.
		startListening();
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopListening();
		super.onStop();
	}

	private void loadPage() {
		if( title != null )
			header.setTitle( title );

		// The loading overlay covers the frame until webViewShouldDisplay hides it, or until the
		// hosted URL fails to parse.
		LoadingView lv = LoadingView.showInView(frame, LoadingView.WHITE_LARGE, true);
		lv.setBackgroundColor(App.getCurrent().theme.getSecondaryColorTinted());

		if( delayedLoad ) {
			// For page id "abc" and app id "42" this gives "pages/abc?id=42". The same string is
			// the key for the active-call check.
			String call = String.format(Locale.US,"pages/%s?id=%s", page_id, App.getCurrent().info.id );
			// A call already in flight is not repeated, and the duplicate-call error is ignored
			// for the same reason.
			if( !api.isActive(call) ) {
				try {
					api.asyncCall(call, this);
				} catch (APIHelper.APIDuplicateCallsError e) {
					// do nothing
				}
			}
		} else {

			String fullUrl = url;
			if( hosted ) {
				try {
					Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
					uriBuilder.appendQueryParameter("applevel", "6");
					uriBuilder.appendQueryParameter("appid", App.getCurrent().info.id);
					fullUrl = uriBuilder.build().toString();
				} catch (Exception ex) {
					LoadingView.hideInView(frame);
					return;
				}
			}


			webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
			// Kept hidden until onPageFinished calls webViewShouldDisplay.
			webView.setVisibility( View.INVISIBLE );
			webView.setBackgroundColor(App.getCurrent().theme.getSecondaryColorTinted());
			webView.loadUrl(Uri.decode(fullUrl));

			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					webViewShouldDisplay();
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				// Returning true means this code handled the link. False, which happens only when
				// IntentBuilder finds no intent, lets the WebView load the link itself.
				public boolean shouldOverrideUrlLoading( WebView view, String url ) {
					boolean urlCaptured = true;
					String appScheme = MeridianResources.getString( App.getCurrent().context, "url_scheme" );

					if (url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} else if( hosted && url.startsWith("cmd://") ) {
						// Commands run only when the current page's host equals the configured
						// URL's host, ignoring case.
						if( isHostedOrigin(view.getUrl()) ) {
							String command = Uri.decode(url.substring(6));
							processWebCommand(command);
						}
					} else if( url.startsWith( appScheme + "://" ) ) {
						sendBroadcast(IntentBuilder.createBroadcastIntentForMeridianLink(getApplicationContext(), url));
					} else {
						Intent intent = IntentBuilder.createIntent(getApplicationContext(), Uri.parse(url));
						if (intent != null)
							startActivity(intent);
						else
							urlCaptured = false;
					}
					return urlCaptured;
				}
			});
		}
	}

	/**
	 * Expects JSON like {"name":"alert","data":{...}}. getMethod finds only public methods taking
	 * one JSONObject, so a name is dispatched only to a method of that shape. A missing "data" is
	 * passed as null. Unknown names are printed and ignored.
	 */
	protected void processWebCommand(String commandData) {
		try {
			JSONObject jsonContent = new JSONObject(commandData);
			String name = jsonContent.getString("name");
			JSONObject data = jsonContent.optJSONObject("data");

			System.out.println("Web Command: " + jsonContent);
			try {
				Method m = HostedBrowserActivity.class.getMethod(name, JSONObject.class );
				m.invoke(this, data );
			} catch( NoSuchMethodException e ) {
				System.out.println("Ignoring unknown web command: " + name);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isHostedOrigin(String pageUrl) {
		if( pageUrl == null || url == null )
			return false;
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}

	/**
	 * The loading overlay is removed 100 ms after the page becomes visible.
	 */
	protected void webViewShouldDisplay() {
		webView.setVisibility( View.VISIBLE );
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				LoadingView.hideInView(frame);
			}

		}, 100);
	}

	/**
	 * Missing keys fall back to the default title and message strings.
	 */
	public void alert( JSONObject data ) {
		String title = data.optString("title", getString(R.string.mr_hb_default_alert_title));
		String message = data.optString("message", getString(R.string.mr_hb_default_alert_message));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message);
		builder.create().show();
	}

	public void getDirections( JSONObject data ) {
		try {
			JSONObject placemarkData = data.optJSONObject("placemark");
			JSONArray placemarkSetData = data.optJSONArray("placemark_set");
			JSONObject fromPlacemarkData = data.optJSONObject("from_placemark");

			// A single "placemark" is wrapped as a one-element set when no "placemark_set" is
			// given. Any failure below is only printed.
			if (placemarkData != null && placemarkSetData == null)
				placemarkSetData = new JSONArray(Arrays.asList(placemarkData));

			List<Placemark> destinationSet = new ArrayList<Placemark>();
			for (JSONObject placemarkObject : Json.objects(placemarkSetData)){
				destinationSet.add(new Placemark(placemarkObject));
			}

			// A "from_placemark" selects the overload with an explicit start; otherwise directions
			// start without one.
			if( fromPlacemarkData != null ) {
				Placemark from = new Placemark(fromPlacemarkData);
				startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), destinationSet, null, from));
			} else {
				startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), destinationSet));
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 * Requires "url" and always opens it as video/mp4, after recording a media page view.
	 */
	public void playMedia( JSONObject data ) {
		try {
			Uri uri = Uri.parse(data.getString("url"));
			AnalyticsHelper.trackPage(String.format("/%s/media/%s", App.getCurrent().info.trackingPrefix(), Uri.encode(uri.toString())));
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * "index" defaults to 0, the first image, when absent.
	 */
	public void showImages( JSONObject data ) {
		try {
			JSONArray imagesData = data.optJSONArray("images");
			List<Image> images = new ArrayList<Image>();
			for (JSONObject imageObject : Json.objects(imagesData))
				images.add(new Image(imageObject));

			int index = data.optInt("index", 0);
			startActivity(SlideshowActivity.createIntent(App.getCurrent(), images, index));
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * optString gives "" for a missing callback, which stops listening. A non-empty name starts
	 * listening and at once pushes the current location.
	 */
	public void setLocationListener( JSONObject data ) {
		String callbackFunction = data.optString("callback");

		locationListener = callbackFunction;
		if( locationListener != null && locationListener.length() > 0 ) {
			startListening();
			currentLocationChanged();
		} else {
			stopListening();
		}
	}

	/**
	 * Undoes startListening exactly once, and only if it ran.
	 */
	private void stopListening() {
		if( listenForNewLocatons ) {
			unregisterReceiver(locationUpdatedReceiver);
			locationHelper.release();
			listenForNewLocatons = false;
		}
	}

	/**
	 * Needs a callback name; onStart calls this again, so listening resumes after a stop.
	 */
	private void startListening() {
		if( !listenForNewLocatons && locationListener != null && locationListener.length() > 0) {
			locationHelper.acquire( this, 30 * 1000L, -1L );
	    	IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("meridian.LocationUpdated");
			registerReceiver(locationUpdatedReceiver, intentFilter);
			listenForNewLocatons = true;
		}
	}

	/**
	 * For a rect with left 1, top 2, width 3, height 4 on map "m1", the page receives
	 * {"bounds":"{{1.00, 2.00}, {3.00, 4.00}}","map_id":"m1"}. With no location it receives "{}".
	 * The call is skipped if window has no such function.
	 */
	private void currentLocationChanged() {
		if( locationListener != null && locationListener.length() > 0 ) {
			MeridianLocation loc = LocationHelper.getCurrentLocation( this );
			String jsonDict = "{}";
			if( loc != null ) {
				RectF rect = loc.getRect();
				jsonDict = String.format(Locale.US, "{\"bounds\":\"{{%.2f, %.2f}, {%.2f, %.2f}}\",\"map_id\":\"%s\"}", rect.left, rect.top, rect.width(), rect.height(), loc.mapId );
			}
			webView.loadUrl( String.format("javascript:if(window.%s) %s('%s');", locationListener, locationListener, jsonDict) );
		}
	}

	@Override
	public Page processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
		// A body that is not a JSON object, or that Page cannot parse, becomes
		// APIUnexpectedResultException.
		JSONObject json = response.toJSONObject();
		if (json == null) {
			throw new APIHelper.APIUnexpectedResultException();
		} else {
			try {
				return new Page(json);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new APIHelper.APIUnexpectedResultException();
			}
		}
	}

	@Override
	public boolean useCacheResponse(APIHelper.APIResponse response, Page cache) {
		// A cached page is used if it is younger than 10 minutes (600,000 ms).
		return response.getAge() < 10 * 60 * 1000L;
	}

	@Override
	public boolean apiResponse(APIHelper.APIResponse response, Page result) {
		boolean success;
		// On success the fetched URL and title replace the fields, and clearing delayedLoad makes
		// loadPage take the URL path. The hosted flag stays as the intent set it.
		if (response.didSucceed()) {
			url = result.url;
			title = result.name;

			delayedLoad = false;
			loadPage();
			success = true;
		} else {
			// Any failure is printed and shown as a toast, and the activity closes.
			try {
				response.throwError();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(HostedBrowserActivity.this, "Unable to load page at this time", Toast.LENGTH_LONG).show();
				finish();
			}
			success = false;
		}
		return success;
	}

}
