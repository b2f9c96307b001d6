/*
 * Answers named commands sent as JSON strings by calling the public method of the same name, which
 * takes and returns a JSONObject. The commands log messages, return the app theme, read or store
 * per-app user data in shared preferences, report the current location, and tint a bundled image
 * into a PNG data URL. One shared instance is held through setInstance and getInstance, and
 * getInstance returns null until it is set.
 */
package meridian.model;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.util.B64;
import meridian.util.Dev;
import meridian.view.Tinting;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {
  
  private static final String USER_DATA_KEY = "LocationUserData";
  private Application application;
  private static LocalServer instance;
  
  public static LocalServer getInstance() {
    return instance;
  }
  
  public static void setInstance(LocalServer instance) {
    LocalServer.instance = instance;
  }
  
  public LocalServer(Application application) {
    this.application = application;
  }

  /**
   * Returns null if the data is not valid JSON, no public method takes one JSONObject under this
   * name, the command throws, or the command returns null; otherwise it returns the result as a
   * JSON string.
   */
  public String call(String name, String data) {
    JSONObject result = null;
    try {
      JSONObject dataObject = new JSONObject(data);
    
      try {
        // getMethod sees only public methods, so a command is reachable only with exactly this
        // public signature.
        Method method = LocalServer.class.getMethod(name, JSONObject.class);
        // Exceptions thrown by a command, such as JSONException, arrive wrapped by reflection and
        // are caught by the generic handler below.
        result = (JSONObject) method.invoke(this, dataObject);
      } catch (NoSuchMethodException e) {
        System.out.println("Ignoring unknown localserver command: " + name);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return result != null ? result.toString() : null;
  }
  
  // Implementations of various commands
  
  public JSONObject log(JSONObject obj) {
    Log.d("MeridianTemplate", obj.optString("message")); // For now, just write it to console
    return null;
  }
  
  public JSONObject getAppTheme(JSONObject obj) {
    return App.getCurrent().theme.themeJSON;
  }
  
  public JSONObject getPrefetchingInfo(JSONObject obj) {
    // TODO: PREFETCHING
    return null;
  }
  
  public JSONObject setPrefectingInfo(JSONObject obj) {
    // TODO: PREFETCHING
    return null;
  }
  
  public JSONObject getUserData(JSONObject obj) throws JSONException {
    SharedPreferences prefs = application.getSharedPreferences(USER_DATA_KEY, Application.MODE_PRIVATE);
    // Keyed by the current app's id, so each app keeps its own object; with nothing stored, the
    // result is an empty object.
    return new JSONObject(prefs.getString(App.getCurrent().info.id, "{}"));
  }

  public JSONObject setUserData(JSONObject obj) {
    SharedPreferences prefs = application.getSharedPreferences(USER_DATA_KEY, Application.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Replaces the whole stored object instead of merging, and commit writes it before returning.
    editor.putString(App.getCurrent().info.id, obj.toString());
    editor.commit();
    return null;
  }
  
  public JSONObject getCurrentLocation(JSONObject obj) throws JSONException {
    MeridianLocation loc = LocationHelper.getCurrentLocation(application);
    JSONObject result = null;
    if (loc != null) {
      result = new JSONObject();
      result.put("map_id", loc.mapId);
      result.put("x", loc.bounds.centerX());
      result.put("y", loc.bounds.centerY());
      // Accuracy is the width of the location bounds, while x and y are their centre.
      result.put("accuracy", loc.bounds.width());
      result.put("timestamp", loc.timestamp.toString());
    }
    return result;
  }
  
  public JSONObject getBlendedImage(JSONObject obj) throws JSONException {
    String path = obj.optString("url");
    // alpha is read as a fractional value between 0 and 1.
    float alpha = (float) obj.getDouble("alpha");
    
    // An alpha of 0.5 gives (int)127.5, which is 127, as the colour's alpha byte.
    int color;
    JSONObject result;
    
    // The array is flattened through join and split, so [255, 128, 0] yields three strings that
    // are parsed below; fewer than three entries return null.
    String[] rgb = obj.optJSONArray("rgb").join(",").split(",");
    if (rgb.length < 3) {
      System.out.println("Error in getBlendedImage: invalid rgb value");
      result = null;
    } else {
      // alpha is scaled by 255 before conversion to int, so alpha 1 gives 255 and 0 gives 0.
      color = Color.argb((int)(alpha * 255), Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
      
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inDensity = Dev.DENSITY_DPI;
      Bitmap bmp = BitmapFactory.decodeFile(App.getCurrent().getResourceFile(path).getPath(), options);
      bmp = Tinting.tint(bmp, color);
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
      String base64 = B64.encodeToString(bos.toByteArray(), 2);
      // The PNG bytes become "data:image/png;base64," followed by the Base64 text.
      String dataURL = String.format("data:%s;base64,%s", "image/png", base64);
      result = new JSONObject();
      result.put("dataURL", dataURL);
    }
    return result;
  }
}
