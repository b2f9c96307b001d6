package meridian.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.lib.R;
import meridian.model.App;
import meridian.model.Image;
import meridian.model.LocalServer;
import meridian.model.Placemark;
import meridian.model.TemplateDefinition;
import meridian.server.MeridianUri;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.MeridianResources;
import meridian.view.HeaderView;
import meridian.view.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateViewFragmentLegacy extends Fragment {
  /**
   * Intent extra keys. TEMPLATE_ID and TEMPLATE_QUERY select a template from the app's map, while
   * TEMPLATE_DEF with TEMPLATE_URL carry a full definition and an optional URL to load directly.
   */
  public static final String TEMPLATE_ID = "meridian.TemplateId";
  public static final String TEMPLATE_QUERY = "meridian.TemplateQuery";
  public static final String TEMPLATE_DEF = "meridian.TemplateDefinition";
  public static final String TEMPLATE_URL = "meridian.TemplateURL";
  static final int PICK_LANDMARK_REQUEST = 0;
  /**
   * Frame that hosts the loading overlay. It is set in loadTemplate and emptied in onDestroy, so
   * it stays null until a template is loaded.
   */
  private FrameLayout mFrame;
  private HeaderView header;
  protected View rootView;
  private WebView webView;

  /**
   * Packs a definition and URL so that pushIntent takes its TEMPLATE_DEF branch. The url may be
   * null, in which case loadTemplate builds a local file URL.
   */
  public static Intent createIntent(Context context, TemplateDefinition def, String url) {
    return new Intent(context, TemplateViewFragmentLegacy.class).putExtra(TEMPLATE_DEF, def).putExtra(TEMPLATE_URL, url);
  }

  /**
   * Uses the activity's search only when SearchActivity.handleSearchRequest accepts this fragment;
   * otherwise the request is reported as not handled.
   */
  public boolean onSearchRequested() {
    if (SearchActivity.handleSearchRequest(this)) {
      return getActivity().onSearchRequested();
    } else {
      return false;
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The view is inflated here rather than in onCreateView, so the WebView and its page exist
    // before any view is requested; the same rootView is returned on every onCreateView.
    rootView =
        getActivity().getLayoutInflater().inflate(R.layout.mr_template_view, null, false);
    header = (HeaderView) rootView.findViewById(R.id.mr_header);
    if (!isHeaderVisible()) {
      header.setVisibility(View.GONE);
    }
    webView = (WebView) rootView.findViewById(R.id.mr_webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }
    webView.getSettings().setDomStorageEnabled(true);
    // DOM storage data is kept under a private app directory named localstorage.
    webView.getSettings().setDatabasePath(
        getActivity().getDir("localstorage", Context.MODE_PRIVATE).getAbsolutePath());
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    // Stays hidden until the page finishes or sends pageLoaded, so the loading overlay covers the
    // blank WebView.
    webView.setVisibility(View.INVISIBLE);
    // Must run after header and webView are assigned, because pushIntent uses both. The default
    // intent is null unless the host is TemplateViewActivity, and then nothing loads here.
    pushIntent(getDefaultIntent());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      return null;
    }
    // A reused rootView may still be attached to a previous container, and adding a view that
    // already has a parent throws, so it is detached first.
    ViewParent parent = rootView.getParent();
    if (parent != null && parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(rootView);
    }
    return rootView;
  }

  protected Intent getDefaultIntent() {
    return getActivity() instanceof TemplateViewActivity ? getActivity().getIntent() : null;
  }

  /**
   * A null intent is ignored. Example: TEMPLATE_ID "menu" with TEMPLATE_QUERY "a=1" looks up
   * "menu" in App.getCurrent().templates and loads it with query a=1; an unknown id loads nothing.
   */
  public void pushIntent(Intent intent) {
    if (intent != null) {
      if (intent.hasExtra(TEMPLATE_DEF)) {
        // Intents that carry a definition always hide the header, whatever isHeaderVisible
        // returns.
        header.setVisibility(View.GONE);
        String url = intent.getStringExtra(TEMPLATE_URL);
        TemplateDefinition template = (TemplateDefinition) intent.getSerializableExtra(TEMPLATE_DEF);
        // Only values starting with # are parsed as colours; any other value leaves the background
        // unchanged.
        if (template.background.startsWith("#")) {
          webView.setBackgroundColor(Color.parseColor(template.background));
        }
        loadTemplate(template, url, null);

      } else {
        String templateId = intent.getStringExtra(TEMPLATE_ID);
        String query = intent.getStringExtra(TEMPLATE_QUERY);
        TemplateDefinition template = App.getCurrent().templates.get(templateId);
        header.setTint(App.getCurrent());
        if (template != null) {
          loadTemplate(template, null, query);
        }
      }
    }
  }

  /**
   * Subclasses override this to hide the header. It is checked once, in onCreate.
   */
  protected boolean isHeaderVisible() {
    return true;
  }


  @Override
  public void onDestroy() {
    // Clearing the clients stops page callbacks from reaching this fragment after it is destroyed.
    webView.setWebViewClient(null);
    webView.setWebChromeClient(null);

    if (mFrame != null) {
      mFrame.removeAllViews();
    }
    super.onDestroy();
  }

  @SuppressLint("NewApi")
  private void loadTemplate(TemplateDefinition template, String templateUrl, String query) {
    // The tracked page is /<prefix>/templates/<id>, with ?query appended when a query is given,
    // for example /pfx/templates/menu?a=1.
    String identifier = template.id;
    if (query != null) {
      identifier += "?" + query;
    }
    AnalyticsHelper.trackPage(String.format("/%s/templates/%s", App.getCurrent().info.trackingPrefix(), identifier));
    header.setTitle(template.name);
    mFrame = (FrameLayout) rootView.findViewById(R.id.mr_frame);
    // This overlay stays up until webViewShouldDisplay hides it.
    LoadingView loadingView = LoadingView.showInView(mFrame, LoadingView.WHITE_LARGE, true);

    // A tile pattern takes precedence over a background colour. Any failure while loading it is
    // printed, and the overlay keeps its default background.
    if (template.pattern.length() > 0) {
      try {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = Dev.DENSITY_DPI;
        Bitmap icon =
            BitmapFactory.decodeFile(
                App.getCurrent().getResourceFile(template.pattern).getPath(), opt);
        BitmapDrawable d =
            new BitmapDrawable(App.getCurrent().getContext().getResources(), icon);
        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // setBackground exists only from API 16, so older versions use the deprecated setter.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
          loadingView.setBackgroundDrawable(d);
        } else {
          loadingView.setBackground(d);
        } 
      } catch (Exception e) {
        System.out.println("Error while setting background pattern: " + e);
      }
    } else if (template.background.startsWith("#")) {
      loadingView.setBackgroundColor(Color.parseColor(template.background));
    }
    if (templateUrl == null) {
      File path = App.getCurrent().getResourceFile(template.getPath());
      String getParams = String.format(
          "?apilevel=4&apiproxy=__localserver__&appid=%s&apphash=%s&appdata=%s&appserver=%s",
          App.getCurrent().info.id,
          App.getCurrent().getAppHash(), App.getCurrent().getResourceFile("appdata.json"),
          MeridianUri.getMeridianAPI() + "/");
      String urlScheme = MeridianResources.getString(App.getCurrent().context, "url_scheme");
      if (urlScheme != null) {
        getParams += "&urlscheme=" + urlScheme;
      }
      if (query != null && query.length() > 0) {
        getParams += "&" + query;
      }
      templateUrl = "file://" + path.getPath() + getParams;
    }
    // A non-empty title parameter in the final URL replaces the template name in the header.
    String title = Uri.parse(templateUrl).getQueryParameter("title");
    if (title != null && title.length() > 0) {
      header.setTitle(title);
    }
    webView.loadUrl(templateUrl);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Reveals the page once loading ends. A pageLoaded command does the same.
        webViewShouldDisplay();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String urlScheme = MeridianResources.getString(App.getCurrent().context, "url_scheme");
        if (url.startsWith("tel:")) {
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
          startActivity(intent);
        } else if (url.startsWith("cmd://")) {
          url = Uri.decode(url.substring(6));
          processWebCommand(url);
        } else if (url.startsWith("file://")) {
          String path = uri.getPath();
          for (TemplateDefinition t : App.getCurrent().templates.values()) {
            // A link opens a new TemplateViewActivity, carrying the link's query, when its path
            // equals the absolute resource path of a known template.
            if (App.getCurrent().getResourceFile(t.getPath()).getAbsolutePath().equals(path)) {
              startActivity(new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class).putExtra(TEMPLATE_ID,
                  t.id).putExtra(TemplateViewActivity.TEMPLATE_QUERY, uri.getQuery()));
              return true;
            }
          }
          return false;
        } else if (url.startsWith(urlScheme+"://")) {
          getActivity().sendBroadcast(IntentBuilder.createBroadcastIntentForMeridianLink(getActivity(), url));
        }

        else {
          Intent intent =
              IntentBuilder.createIntent(getActivity().getApplicationContext(),
                  Uri.parse(url));
          if (intent != null) {
            startActivity(intent);
          } else {
            return false;
          }
        }
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage m) {
        // Page console output is logged with its source and line, and marked as handled.
        Log.d("MeridianTemplate",
            String.format("%s [%s:%d]", m.message(), m.sourceId(), m.lineNumber()));
        return true;
      }
    });

    // Add javascript interface for js-to-java communication
    webView.addJavascriptInterface(LocalServer.getInstance(), "__localserver__");
  }

  /**
   * Calls window.<aMethod>() only if the page defines it, so pages without the hook are
   * unaffected. Example: viewDidAppear gives javascript:if (window.viewDidAppear) viewDidAppear();
   */
  private void callWebViewMethod(String aMethod) {
    webView.loadUrl(String.format("javascript:if (window.%s) %s();", aMethod, aMethod));
  }

  /**
   * This can run twice, from onPageFinished and from pageLoaded, so the page may get viewDidAppear
   * more than once. The overlay is hidden 100 ms after the WebView is shown.
   */
  private void webViewShouldDisplay() {
    webView.setVisibility(View.VISIBLE);
    callWebViewMethod("viewDidAppear");
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        LoadingView.hideInView(mFrame);
      }
    }, 100);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Every start sends both appear hooks, so the page also gets viewDidAppear here, not only
    // after load.
    callWebViewMethod("viewWillAppear");
    callWebViewMethod("viewDidAppear");
  }

  @Override
  public void onStop() {
    super.onStop();
    callWebViewMethod("viewWillDisappear");
    callWebViewMethod("viewDidDisappear");
  }

  /**
   * The command names a public method of this class that takes one JSONObject. Missing data is
   * passed as null. Example: {"name":"browse","data":{"url":"..."}} calls browse(data). Unknown
   * names are logged and ignored; bad JSON and errors inside the method print stack traces.
   */
  private void processWebCommand(String command) {
    try {
      JSONObject c = new JSONObject(command);
      String name = c.getString("name");
      JSONObject data = c.optJSONObject("data");
      try {
        Method m = TemplateViewFragmentLegacy.class.getMethod(name, JSONObject.class);
        m.invoke(this, data);
      } catch (NoSuchMethodException e) {
        System.out.println("Ignoring unknown web command: " + name);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // WEB COMMANDS

  public void pageLoaded(JSONObject data) {
    // Lets the page signal that it is ready, in addition to onPageFinished.
    webViewShouldDisplay();
  }

  public void browse(JSONObject data) {
    try {
      // Opens data.url with any app that handles ACTION_VIEW. A missing url or a missing handler
      // is caught and printed.
      Uri uri = Uri.parse(data.getString("url"));
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void getDirections(JSONObject data) {
    try {
      // Accepts either a placemark_set array or a single placemark; the single one is used only
      // when no array is given. An optional from_placemark sets the start point.
      JSONObject p = data.optJSONObject("placemark");
      JSONArray a = data.optJSONArray("placemark_set");
      JSONObject from = data.optJSONObject("from_placemark");
      if (p != null && a == null) {
        // Wraps the lone placemark so that both forms are read by the same loop.
        a = new JSONArray(Arrays.asList(p));
      }
      List<Placemark> l = new ArrayList<Placemark>();
      for (JSONObject placemarkOb : Json.objects(a)) {
        l.add(new Placemark(placemarkOb));
      }
      if (from != null) {
        Placemark f = new Placemark(from);
        startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), l, null, f));
      } else {
        startActivity(IntentBuilder.createDirectionsIntent(App.getCurrent(), l));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void playMedia(JSONObject data) {
    try {
      Uri uri = Uri.parse(data.getString("url"));
      // Tracks the URL-encoded media address as /<prefix>/media/<url> before handing it to a
      // viewer as video/mp4.
      AnalyticsHelper.trackPage(String.format("/%s/media/%s", App.getCurrent().info.trackingPrefix(), Uri.encode(uri.toString())));      
      startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public void showImages(JSONObject data) {
    try {
      JSONArray i = data.optJSONArray("images");
      List<Image> images = new ArrayList<Image>();
      for (JSONObject ob : Json.objects(i)) {
        images.add(new Image(ob));
      }
      // The slideshow opens at index, or at 0 when index is absent.
      int index = data.optInt("index", 0);
      startActivity(SlideshowActivity.createIntent(App.getCurrent(), images, index));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
