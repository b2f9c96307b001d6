/*
 * Holds an image caption and URL string read from JSON; getUri parses the URL on demand and
 * returns null when it is empty, as when "url" is absent.
 */
package meridian.model;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Serializable {
  private static final long serialVersionUID = 1756302732313314073L;
  
  public final String caption;
  public final String uri;
  
  public Image(JSONObject o) throws JSONException {
    this.caption = o.optString("caption");
    this.uri = o.optString("url");
  }
  
  public Uri getUri() {
    return uri.length() > 0 ? Uri.parse(uri) : null;
  }
}
