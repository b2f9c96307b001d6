package meridian.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import meridian.server.MeridianUri;
import meridian.util.Coll;
import meridian.util.Json;
import meridian.util.Net;

import org.json.JSONException;
import org.json.JSONObject;

public class ListInfo {

  public static enum Style {
    DEFAULT,
    FAT,
    GLASS,
    CALENDAR,
    FLIGHTS,
    SEARCH,
  }
  
  public static enum DisclosureStyle {
    DEFAULT,
    DIRECTIONS,
    NONE
  }
  
  public List<ListSection> sections = new ArrayList<ListSection>();
  public JSONObject json;
  private Style style;
  
  public double imageCompletion;   // % images
  public double imageCompletionPaged;  // % sections whose first item has an image

  // Intended only for calling sublistForSectionIndex
  public ListInfo() {}
  
  public boolean paged = false;
  // Item count above which the list is shown paged by section.
  private final int PAGING_THRESHOLD = 75;

  public ListInfo(JSONObject json) throws JSONException {
    this.json = json;

    // A missing "sections" array throws JSONException, which getList turns into a null result.
    for (JSONObject o : Json.objects(json.getJSONArray("sections"))) {
      ListSection s = new ListSection(o);
      sections.add(s);
    }
    
    // Unrecognised or missing style strings fall back to DEFAULT; GLASS and SEARCH are never set
    // from JSON.
    String styleString = json.optString("style");
    if (styleString.equals("cell_style_2")) {
      this.style = Style.FAT;
    } else if (styleString.equals("flightstats")) {
      this.style = Style.FLIGHTS;
    } else if (styleString.equals("calendar")) {
      this.style = Style.CALENDAR;
    } else {
      this.style = Style.DEFAULT;
    }

    imageCompletion = json.optDouble("image_completion", 0.0);

    // Paging is only applicable for simple lists with multiple sections.
    if (sections.size() > 1 && style != Style.CALENDAR) {
      // Compute the count of items in the list sections, and make sure it's above our 
      // paging threshold so we don't display paging stuff needlessly.
      // Also take the opportunity to compute the image completeness for displayed items.
      int items = sections.size(); // each section counts for one on-list item
      float goodImages = 0;
      for (ListSection section : sections) {
        items += section.items.size();
        ListItem firstItem = Coll.first(section.items);
        if (firstItem != null && firstItem.imageURL.length() > 0) {
          ++goodImages;
        }
      }

      paged = items > PAGING_THRESHOLD;
      // Example: 2 of 4 section-leading items with images gives 0.5; stays 0 when the list is not
      // paged-eligible.
      imageCompletionPaged = goodImages / (float)sections.size();
    }
  }
  
  /**
   * Builds a one-section list sharing this list's style; the section object itself is shared, not
   * copied.
   */
  public ListInfo sublistForSectionIndex(int index) {
    ListInfo list = new ListInfo();
    ListSection section = sections.get(index);
    list.sections.add(section);
    list.style = this.style;
    float goodImages = 0;
    for (ListItem item : section.items) {
      if (item.imageURL.length() > 0) {
        ++goodImages;
      }
    }
    // A section with no items divides 0 by 0 in float, giving NaN rather than throwing.
    list.imageCompletion = goodImages / (float)section.items.size();
    return list;
  }
  
  /**
   * Returns null both when the fetch fails and when the JSON does not parse.
   */
  public static ListInfo getList(String listURL) {
    Uri uri = MeridianUri.create(listURL);
    JSONObject json = Net.getJSON(uri);
    
    if (json == null) {
      return null;
    }
    
    try {
      return new ListInfo(json);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public Style getStyle() {
    // Paged lists always render in the default style regardless of the parsed style.
    return paged ? Style.DEFAULT : style;
  }
}
