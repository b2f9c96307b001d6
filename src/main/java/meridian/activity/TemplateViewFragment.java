/*
 * Shows a bundled HTML template in a WebView and turns the template's link clicks and web commands
 * into Android activities. pushIntent turns intent extras into a file URL with query parameters,
 * checks that the URL stays inside the templates directory, and hands it to loadTemplate. If the
 * templates directory does not exist yet, loadTemplate first copies it from the app assets in a
 * background task, then loads the same URL again. Once the page finishes, webViewShouldDisplay
 * makes the WebView visible and removes the spinner. Links with the cmd scheme are decoded as JSON
 * and dispatched by reflection to the public one-argument handler methods further down.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.lib.R;
import meridian.model.App;
import meridian.model.Image;
import meridian.model.LocalServer;
import meridian.model.Page;
import meridian.model.Placemark;
import meridian.server.MeridianUri;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Io;
import meridian.util.Json;
import meridian.util.MeridianResources;
import meridian.util.Zip;
import meridian.view.HeaderView;
import meridian.view.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateViewFragment extends Fragment {
	protected View rootView;

	/**
	 * Intent extra keys read by pushIntent. TEMPLATE_URL is a full template URL and skips the
	 * rest; the others are used to build that URL.
	 */
	public static final String TEMPLATE_URL = "meridian.TemplateURL";
	public static final String TEMPLATE_NAME = "meridian.TemplateName";
	public static final String TEMPLATE_ID = "meridian.TemplateId";
	public static final String TEMPLATE_TITLE = "meridian.TemplateTitle";
	public static final String TEMPLATE_KIND = "meridian.TemplateKind";
	public static final String TEMPLATE_KIND_ID = "meridian.TemplateKindId";
	public static final String TEMPLATE_QUERY = "meridian.TemplateQuery";
	public static final String TEMPLATE_DESCRIPTION = "meridian.TemplateDescription";

	static final int PICK_LANDMARK_REQUEST = 0;
	private CopyTemplatesTask copyTemplatesTask;

	private HeaderView header;
	private WebView webView;
	private FrameLayout frame;
	private String descriptionText;

	/**
	 * Filled from the mr_supported_domains JSON resource in onCreate and consulted only for
	 * white-label custom-scheme links.
	 */
	private ArrayList<AppDomain> supportedDomains;

	/**
	 * Passed to every template as the apilevel query parameter.
	 */
	public static final String TEMPLATE_API_LEVEL = "5";

	public boolean onSearchRequested() {
		// Both calls must return true; the activity's search is skipped when the helper returns
		// false.
		return SearchActivity.handleSearchRequest(this) && this.getActivity().onSearchRequested();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view tree is inflated here rather than in onCreateView, so the WebView can be set up
		// and the default intent loaded before any container exists.
		rootView = this.getActivity().getLayoutInflater().inflate(R.layout.mr_template_view, null, false);
		header = (HeaderView)rootView.findViewById(R.id.mr_header);
		supportedDomains = new ArrayList<AppDomain>();

		try {
			String supportedDomainsString = this.getString(R.string.mr_supported_domains);
			if( supportedDomainsString != null && supportedDomainsString.length() > 0 )
			{
				JSONArray supportedDomainsJSON = new JSONArray(supportedDomainsString);
				// optJSONObject returns null for an entry that is not an object or is out of
				// range, and such entries are skipped.
				for( int i = 0; supportedDomainsJSON.length() >= i; i++ )
				{
					JSONObject obj = supportedDomainsJSON.optJSONObject(i);
					if( obj != null )
						supportedDomains.add(new AppDomain(obj));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!isHeaderVisible())
			header.setVisibility(View.GONE);
		webView = (WebView) rootView.findViewById(R.id.mr_webView);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
	    webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Universal access from file URLs can only be set from API 16 on, so older devices keep
        // the WebView default.
        if( android.os.Build.VERSION.SDK_INT >= 16 )
        	webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    webView.getSettings().setDomStorageEnabled(true);
	    // Storage data goes in a private app directory named localstorage.
	    webView.getSettings().setDatabasePath(this.getActivity().getDir("localstorage", Context.MODE_PRIVATE).getAbsolutePath());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Stays hidden until webViewShouldDisplay runs, so a half-rendered page is never shown.
		webView.setVisibility(View.INVISIBLE);
		
		// Runs before the default intent is pushed, so strings.json exists before the first
		// template loads.
		writeTemplateStrings();
		
		pushIntent(getDefaultIntent());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			return null;
		}
		
		// rootView is created once and returned each time. A view can have only one parent, so it
		// is detached from any earlier container first; otherwise adding it again would throw.
		ViewParent viewParent = rootView.getParent();
		if (viewParent != null && viewParent instanceof ViewGroup)
			((ViewGroup)viewParent).removeView(rootView);
		
		return rootView;
	}
	
	/**
	 * Get the intent to display as soon as this view is ready.
	 */
	protected Intent getDefaultIntent() {
		// Only a TemplateViewActivity host supplies its own intent. Other hosts get null, which
		// pushIntent ignores.
		if (getActivity() instanceof TemplateViewActivity)
			return getActivity().getIntent();
		
		return null;
	}

	public void pushIntent(Intent intent) {
		if (intent == null)
			return;
		
		App app = App.getCurrent();

		// Load the header styles.
		header.setTint(app);
		
		String templateFilePath = intent.getStringExtra(TEMPLATE_URL);
		
		// With no full URL, one is built from the template name and title. For kind "placemark"
		// and id "42", "&placemark_id=42" is appended, which loadTemplate later reads to pick the
		// analytics domain.
		if (templateFilePath == null) {
			String templateName = intent.getStringExtra(TEMPLATE_NAME);
			String pageTitle = intent.getStringExtra(TEMPLATE_TITLE);
			String extraName = intent.getStringExtra(TEMPLATE_KIND);
			String extraId = intent.getStringExtra(TEMPLATE_KIND_ID);
			
			descriptionText = intent.getStringExtra(TEMPLATE_DESCRIPTION);
			
			templateFilePath = templatePath(templateName, pageTitle);
			
			if (extraName != null && extraId != null)
				templateFilePath = templateFilePath.concat(String.format("&%s_id=%s", extraName, extraId));
		}
		
		// URLs that fail the check are silently dropped: nothing loads and the spinner is not
		// shown.
		if (!isTemplateUrl(templateFilePath))
			return;
		
		loadTemplate(templateFilePath);
	}

	/**
	 * A file URL is accepted only if its canonical path lies under the templates directory, so
	 * "templates_v2/../x.html" resolves outside and is refused. The query string is not part of
	 * the path. A URL of any other scheme is accepted only when its host is
	 * edit.templates.example.
	 */
	private boolean isTemplateUrl(String url) {
		Uri uri = Uri.parse(url);
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			String path = uri.getPath();
			if (path == null)
				return false;
			try {
				// The trailing separator keeps a sibling such as templates_v2x from passing the
				// prefix test.
				String base = templatesDir().getCanonicalPath() + File.separator;
				return new File(path).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		return "edit.templates.example".equals(uri.getHost());
	}

	/**
	 * Subclasses override this to hide the header in onCreate.
	 */
	protected boolean isHeaderVisible() {
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Cancelling stops onPostExecute from calling loadTemplate once webView has been set to
		// null below.
		if (copyTemplatesTask != null && copyTemplatesTask.getStatus() != AsyncTask.Status.FINISHED)
			copyTemplatesTask.cancel(true);

		// Detaching the clients keeps page-finished and link callbacks from reaching this fragment
		// after it is destroyed.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    webView.removeJavascriptInterface("__localserver__");
		webView.addJavascriptInterface(null, "__localserver__");
		
		webView = null;

		if (frame != null)
			frame.removeAllViews();

		super.onDestroy();
	}

	/**
	 * Both the copy target and the URL check use this directory. Its existence is what tells
	 * loadTemplate whether the assets were already copied.
	 */
	private File templatesDir() {
		App app = App.getCurrent();
		File rootDir = app.getContext().getFilesDir();
		return new File(rootDir, "templates_v2");
	}

	private String templatePath(String templateName, String pageTitle) {
		App app = App.getCurrent();
		File file = new File(templatesDir(), templateName);
		String path = file.getAbsolutePath();
		String queryString = String.format("?appid=%s&title=%s&apppath=%s&apiproxy=__localserver__&appserver=%s&apilevel=%s",
				app.info.id,
				Uri.encode(pageTitle),
				Uri.encode(String.format("%s/", app.getAppPath())),
				Uri.encode(MeridianUri.getMeridianAPI(false) + "/"),
				TEMPLATE_API_LEVEL);
		// The custom URL scheme is added only when the resource defines one.
		String urlScheme = MeridianResources.getString(app.context, "url_scheme");
		if (urlScheme != null)
			queryString += "&urlscheme=" + urlScheme;
		return "file://" + path + queryString;
	}

	@SuppressLint("NewApi")
	private void loadTemplate(String templateFilePath) {

		// The spinner is shown before the copy check, so it stays up while the assets are copied
		// and until the page is displayed.
		frame = (FrameLayout)rootView.findViewById(R.id.mr_frame);
		LoadingView.showInView(frame, LoadingView.WHITE_LARGE, true);

		Context context = App.getCurrent().getContext();
		File templates = new File(context.getFilesDir(), "templates_v2");
		// The copy task receives this URL and calls loadTemplate again when it finishes.
		if (!templates.exists()) {
			copyTemplatesTask = (CopyTemplatesTask)new CopyTemplatesTask().execute(templateFilePath);
			return;
		}
		
		Uri uri = Uri.parse(templateFilePath);
		// getQueryParameter decodes values, so the title is plain text both for analytics and for
		// the header.
		String pageTitle = uri.getQueryParameter("title");
		String domain;
		
		String page_id = uri.getQueryParameter("page_id");
		String placemark_id = uri.getQueryParameter("placemark_id");
		String event_id = uri.getQueryParameter("event_id");
		
		// The first id present picks the analytics domain, checked in the order page, placemark,
		// event. For example, "/<prefix>/placemark/My Page".
		if (page_id != null)
			domain = "page";
		else if (placemark_id != null)
			domain = "placemark";
		else if (event_id != null)
			domain = "event";
		else
			domain = "unknown";
		
		if (pageTitle != null && domain != null)
			AnalyticsHelper.trackPage(String.format("/%s/%s/%s", App.getCurrent().info.trackingPrefix(), domain, pageTitle));
		if (pageTitle != null && pageTitle.length() > 0)
			header.setTitle(pageTitle);

		webView.loadUrl(templateFilePath);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webViewShouldDisplay();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Boolean interceptUrl = true;
				
				// A tel link opens the dialer with the number already filled in, rather than
				// placing the call.
				if (uri.getScheme().equalsIgnoreCase("tel")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				} else if (uri.getScheme().equalsIgnoreCase("cmd")) {
					// Handle web commands. URL-encoded JSON in the authority section.
					processWebCommand(Uri.decode(url.substring(6)));
				} else if (uri.getScheme().equalsIgnoreCase("file")) {
					// File links under the templates directory open in a new TemplateViewActivity.
					// Any other file path is loaded in this WebView.
					String uriPath = uri.getPath();

					if (uriPath.startsWith(templatesDir().getPath())) {
						Intent intent = new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class);
						intent.putExtra(TEMPLATE_URL, url);
						startActivity(intent);
						
						interceptUrl = true;
					} else {
						interceptUrl = false;
					}
				} else if (uri.getScheme().equalsIgnoreCase("meridian") || uri.getScheme().equalsIgnoreCase(MeridianResources.getString(TemplateViewFragment.this.getActivity(), "url_scheme")) ) {
					// SECURITY: Select domains to pass for URL handling, else check whether any activity handles the URI.
					if (Dev.IS_WHITELABEL) {
						boolean intentCreated = false;
						
						// The first domain that matches has its scheme rewritten to the app's own
						// url_scheme before the view intent is sent.
						for (AppDomain appDomain : supportedDomains) {
							if (appDomain.belongs(uri)) {
								uri = uri.buildUpon().scheme(MeridianResources.getString(TemplateViewFragment.this.getActivity(), "url_scheme")).build();
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
								intentCreated = true;
								break;
							}
						}
						
						if (!intentCreated) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							PackageManager packageManager = getActivity().getPackageManager();
							List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
							// With no matching domain, the WebView is allowed to load the URL only
							// when some activity can handle it. Otherwise the link is swallowed.
							interceptUrl = (list != null && list.size() > 0) ? false : true;
						}
					} else
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if ("edit.templates.example".equals(Uri.parse(url).getHost())) {
					// Links to this host open in a new template screen, and pushIntent there
					// accepts them through isTemplateUrl.
					Intent i = new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class);
					i.putExtra(TEMPLATE_URL, url);
					startActivity(i);
				} else {
					// Check whether this http or https link has a handler intent.
					Intent intent = IntentBuilder.createIntent(getActivity().getApplicationContext(), Uri.parse(url));
					if (intent != null)
						startActivity(intent);
					else
						interceptUrl = false;
				}
				return interceptUrl;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@SuppressLint("NewApi")
			@Override
			public boolean onConsoleMessage (ConsoleMessage msg) {
				// Page console output goes to logcat under the MeridianTemplate tag, with source
				// file and line.
				Log.d("MeridianTemplate", String.format("%s [%s:%d]", msg.message(), msg.sourceId(), msg.lineNumber()));
				return true;
			}
		});
		// Templates reach LocalServer under the name passed to them as the apiproxy query
		// parameter.
		webView.addJavascriptInterface(LocalServer.getInstance(), "__localserver__");
	}
	
	private void callWebViewMethod(String methodAndVars) {
		// For "viewDidAppear" this runs "javascript:if (window.viewDidAppear) viewDidAppear();",
		// so pages that do not define the hook are unaffected.
		webView.loadUrl(String.format("javascript:if (window.%s) %s();", methodAndVars, methodAndVars));		
	}
	
	/**
	 * Called both from onPageFinished and from the pageLoaded web command, so it can run twice for
	 * one page.
	 */
	private void webViewShouldDisplay() {
		if (descriptionText != null) {
			// Uri.encode escapes quotes and backslashes, so the text cannot break the JavaScript
			// string literal. The page receives the encoded form.
			String js = String.format("javascript:setDescription(\"%s\");", Uri.encode(descriptionText));
			webView.loadUrl(js);
		}
		
		webView.setVisibility(View.VISIBLE);
		callWebViewMethod("viewDidAppear");
		
		// Remove the loading spinner after a 100 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LoadingView.hideInView(frame);
			}
		}, 100);
	}
	
	private void writeTemplateStrings() {
		App app = App.getCurrent();
        Context ctx = app.getContext();

        File fileDir = ctx.getFilesDir();
        // Written only when absent. Once the file exists it is kept, so later resource or locale
        // changes do not reach the templates.
        File file = new File(fileDir, "strings.json");
        if (! file.exists()) {
        	System.out.println("writing template strings...");
	        // Collect the localized strings used by the templates
	        JSONObject jo = new JSONObject();	        
	        try {
	        	jo.put("mr_ui_nearest", this.getString(R.string.mr_ui_nearest));
				jo.put("mr_ui_directions_to_here", this.getString(R.string.mr_ui_directions_to_here));
				jo.put("mr_ui_directions", this.getString(R.string.mr_ui_directions));
				jo.put("mr_ui_today", this.getString(R.string.mr_ui_today));
				jo.put("mr_ui_tomorrow", this.getString(R.string.mr_ui_tomorrow));
				jo.put("mr_event_all_day", this.getString(R.string.mr_event_all_day));
				jo.put("mr_flight_arrivals", this.getString(R.string.mr_flight_arrivals));
				jo.put("mr_flight_departures", this.getString(R.string.mr_flight_departures));
				jo.put("mr_placemark_call", this.getString(R.string.mr_placemark_call));
				jo.put("mr_placemark_email", this.getString(R.string.mr_placemark_email));
				jo.put("mr_placemark_site", this.getString(R.string.mr_placemark_site));
				jo.put("mr_default_launch", this.getString(R.string.mr_default_launch));
				jo.put("mr_event_not_found", this.getString(R.string.mr_event_not_found));
				jo.put("mr_event_more", this.getString(R.string.mr_event_more));
				jo.put("mr_event_expired", this.getString(R.string.mr_event_expired));
				jo.put("mr_event_no_events", this.getString(R.string.mr_event_no_events));
				jo.put("mr_placemark_event_count_prefix", this.getString(R.string.mr_placemark_event_count_prefix));
				jo.put("mr_event_upcoming", this.getString(R.string.mr_event_upcoming));
				jo.put("mr_placemark_default_title", this.getString(R.string.mr_placemark_default_title));
	            jo.put("mr_tweet_format_prefix", this.getString(R.string.mr_tweet_format_prefix));

				jo.put("mr_placemark_location_count_suffix", this.getString(R.string.mr_placemark_location_count_suffix));
				jo.put("mr_placemark_event_count_suffix", this.getString(R.string.mr_placemark_event_count_suffix));

			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        try {
	        	// If the JSON puts above failed, whatever keys were added before the failure are
	        	// still written.
	        	BufferedWriter output = new BufferedWriter(new FileWriter(file));
	    		output.write(jo.toString());
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Both lifecycle hooks are fired back to back, since Android gives no separate signal for
		// each.
		callWebViewMethod("viewWillDisappear");
		callWebViewMethod("viewDidDisappear");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, which is also covered by the page-finished
		// call.
		callWebViewMethod("viewWillAppear");
		callWebViewMethod("viewDidAppear");
	}
	
	/**
	 * Expects JSON such as {"name":"showText","data":{...}}. getMethod finds only public methods
	 * whose single parameter is a JSONObject. An unknown name is only logged, and exceptions from
	 * the handler are caught here. A missing "data" arrives as null.
	 */
	private void processWebCommand(String jsonString) {
		try {
			JSONObject obj = new JSONObject(jsonString);
			String callbackName = obj.getString("name");
			JSONObject data = obj.optJSONObject("data");
			try {
				Method method = TemplateViewFragment.class.getMethod(callbackName, JSONObject.class);
				method.invoke(this, data);
			} catch (NoSuchMethodException e) {
				System.out.println("Ignoring unknown web command: " + callbackName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void pageLoaded(JSONObject data) {
		webViewShouldDisplay();
	}
	
	public void browse(JSONObject data) {
		try {
			Uri uri = Uri.parse(data.getString("url"));
			// If the app is not standard UI-generated, check to see if this links to a hosted
			// webpage resource of the app and open it in the hosted browser.
			if (!App.getCurrent().info.isStandardUI) {
				// A URL that equals the url of a hosted webpage Page opens that page in the hosted
				// browser. The first match wins.
				for (Page page : App.getCurrent().pages.values()) {
					if (page.type != null && page.type.equals("webpage") && page.mode != null && page.mode.equals("hosted") && page.url.equals(uri.toString())) {
						Intent intent = HostedBrowserActivity.createBrowseIntent(this.getActivity(), page);
						startActivity(intent);
						return;
					}
				}
				
				// The resource was not found. Start an activity to view this web page.
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				// In standard UI the template itself decides, through the "hosted" flag, whether
				// to use the hosted browser.
				boolean hosted = data.optBoolean("hosted");
				String title = data.optString("title");
				Intent intent;
				if (hosted) {
					intent = HostedBrowserActivity.createBrowseIntent(this.getActivity(), uri.toString(), title, true);
					startActivity(intent);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getDirections(JSONObject data) {
		try {
			JSONObject placemarkOptions = data.optJSONObject("placemark");
			JSONArray placemarksOptions = data.optJSONArray("placemark_set");
			JSONObject fromPlacemarkOptions = data.optJSONObject("from_placemark");
			
			// A single "placemark" is wrapped as a one-item set. When "placemark_set" is present
			// it takes precedence.
			if (placemarkOptions != null && placemarksOptions == null)
				placemarksOptions = new JSONArray(Arrays.asList(placemarkOptions));
			
			List<Placemark> placemarks = new ArrayList<Placemark>();
			
			for (JSONObject placemarkOption : Json.objects(placemarksOptions))
				placemarks.add(new Placemark(placemarkOption));
			
			// With "from_placemark" the route starts from that placemark; without it the builder's
			// default start is used.
			if (fromPlacemarkOptions != null) {
				Placemark fromPlacemark = new Placemark(fromPlacemarkOptions);
				Intent intent = IntentBuilder.createDirectionsIntent(App.getCurrent(), placemarks, null, fromPlacemark);
				startActivity(intent);
			} else {
				Intent intent = IntentBuilder.createDirectionsIntent(App.getCurrent(), placemarks);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showText(JSONObject data) {
		try {
			String body = data.optString("text");
			String title = data.optString("title");
			Intent intent = new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class);
			// The text becomes the description extra, which webViewShouldDisplay in the new screen
			// passes to setDescription.
			intent.putExtra(TEMPLATE_NAME, "default_page.html");
			intent.putExtra(TEMPLATE_TITLE, title);
			intent.putExtra(TEMPLATE_DESCRIPTION, body);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void playMedia(JSONObject data) {
		try {
			Uri uri = Uri.parse(data.getString("url"));
			// The media URL is encoded again so it forms a single segment of the analytics path.
			AnalyticsHelper.trackPage(String.format("/%s/media/%s", App.getCurrent().info.trackingPrefix(), Uri.encode(uri.toString())));
			
			// The MIME type is always video/mp4, whatever the URL points to.
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showImages(JSONObject data) {
		try {
			JSONArray imagesOptions = data.optJSONArray("images");			
			List<Image> images = new ArrayList<Image>();
			
			for (JSONObject imageOptions : Json.objects(imagesOptions))
				images.add(new Image(imageOptions));
			
			// Index of the image shown first. It defaults to 0.
			int index = data.optInt("index", 0);

			startActivity(SlideshowActivity.createIntent(App.getCurrent(), images, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the bundled templates into the app's templates_v2 directory off the main thread.
	 * onPostExecute then resumes the load that started the copy.
	 */
	private class CopyTemplatesTask extends AsyncTask<String, Void, Void> {
		private String templateURL;
		private Context context;
		private AssetManager assetManager;
		
		@Override
		protected Void doInBackground(String... params) {
			System.out.println("Copying templates...");
			// The URL is saved so onPostExecute can retry the same load.
			templateURL = (String)params[0];
			context = App.getCurrent().getContext();
			assetManager = context.getAssets();
			try {
		        // The asset zip is copied to a cache file first and then unzipped, and the cache
		        // file is deleted afterwards.
		        InputStream in = assetManager.open("templates.zip");
		        File zip = new File(context.getCacheDir(), "temp.zip");
		        OutputStream out = new FileOutputStream(zip);

		        Io.copy(in, out);
		        Zip.unzip(zip, new File(context.getFilesDir() + "/templates_v2"));
		        
		        zip.delete();
		    } catch (IOException e) {
		        e.printStackTrace();
		        // If the zip route throws, the loose "templates" asset tree is copied file by file
		        // instead.
		        copyFileOrDir("templates");
		    }
			return null;
		}

		@Override  
		protected void onCancelled() {
			// Clearing context makes the copy helpers stop printing errors.
			context = null;
			assetManager = null;
			super.onCancelled();
		}

	    private void copyFileOrDir(String path) {
	        try {
	            String assets[] = assetManager.list(path);
	            // AssetManager.list returns an empty array for a file, so any path with no
	            // children is copied as a file.
	            if (assets.length == 0) {
	                copyFile(path);
	            } else {
	                // "templates/css" maps to "<files>/templates_v2/css". Parents are created
	                // before their children, so mkdir is enough without mkdirs.
	                String fullPath = context.getFilesDir() + "/" + path.replaceFirst("^templates", "templates_v2");
	                File dir = new File(fullPath);
	                if (!dir.exists())
	                	dir.mkdir();
	                for (int i = 0; i < assets.length; ++i)
	                    copyFileOrDir(path + "/" + assets[i]);
	            }
	        } catch (IOException ex) {
	            if (context != null)
	            	ex.printStackTrace();
	        }
	    }
	    
	    private void copyFile(String filename) {
	        try {
				InputStream in = assetManager.open(filename);
				// For example, "templates/css/a.css" is written to
				// "<files>/templates_v2/css/a.css".
				String newFileName = context.getFilesDir() + "/" + filename.replaceFirst("^templates", "templates_v2");
				OutputStream out = new FileOutputStream(newFileName);
	
				Io.copy(in, out);
	        } catch (Exception e) {
	        	if (context != null)
	        		e.printStackTrace();
	        }
	    }

		@Override
		protected void onPostExecute(Void result) {
			System.out.println("Finished copying templates");
			// Without templates_v2 the load would start the copy again, forever.
			if (templatesDir().exists())
				loadTemplate(templateURL);
		}
	}
	
	@SuppressWarnings("unused")
	private class AppDomain {
		private boolean isRegex = false;
		private String domain = "";
		
		public AppDomain(JSONObject json) {
			this.isRegex = json.optBoolean("is_regex", false);
			this.domain = json.optString("domain", "");
		}
		
		public boolean belongs(Uri uri) {
			// An empty or missing domain never matches.
			if (domain.length() <= 0)
				return false;
			// String.matches must match the whole host. A plain domain is compared ignoring case,
			// so "maps.example" matches "MAPS.example".
			if (isRegex)
				return uri.getHost().matches(domain);
			else
				return uri.getHost().equalsIgnoreCase(domain);
		}
	}
}
