/*
 * Builds facility categories for list display, either from a JSON object whose keys are category
 * names or from facility templates grouped by category with their placemarks attached. Categories
 * built from JSON carry sub-entries in types, and those built from templates carry placemarks.
 * Each Facility shows its name through the list getters, with no description or image.
 */
package meridian.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facility implements Serializable, ListItemDataSource {
  private static final long serialVersionUID = 6045562143328302332L;
  
  /**
   * Orders by String.compareTo on name, which is case-sensitive, so "Zoo" sorts before "atm".
   */
  public static Comparator<Facility> COMPARE_BY_NAME = new Comparator<Facility>() {
    @Override
    public int compare(Facility f1, Facility f2) {
      return f1.name.compareTo(f2.name);
    }
  };
  
  public final String name;
  public String type = "";
  public final List<Placemark> placemarks = new ArrayList<Placemark>();
  /**
   * Filled here by the JSON factory, with one sub-facility for each object in the category's
   * array.
   */
  public List<Facility> types = new ArrayList<Facility>();
  
  public Facility(String name) {
    this.name = name;
  }
  
  public Facility(JSONObject json) throws JSONException {
    // A missing "name" comes back from optString as empty and yields "Nearest ". For example,
    // "Cafe" becomes "Nearest Cafe".
    this.name = String.format("Nearest %s", json.optString("name"));
    this.type = json.optString("type");
  }
  
  public static List<Facility> createFacilities(JSONObject json) throws JSONException {
    List<Facility> facilities = new ArrayList<Facility>();
    
    Iterator<String> cats = json.keys();
    while (cats.hasNext()) {
      String catName = cats.next();
      Facility facility = new Facility(catName);

      JSONArray typeObjects = json.getJSONArray(catName);
      for (JSONObject o : Json.objects(typeObjects)) {
        Facility f = new Facility(o);
        facility.types.add(f);
      }
      
      facilities.add(facility);
    }
    
    // JSONObject key order is undefined, so the result is sorted; the template factory below does
    // not sort.
    Collections.sort(facilities, COMPARE_BY_NAME);
    return facilities;
  }

  public static List<Facility> createFacilities(Collection<TemplateDefinition> templates, Map<String, List<Placemark>> placemarksByType) {
    List<Facility> facilities = new ArrayList<Facility>();
    Map<String, Facility> facilitiesByCategory = new HashMap<String, Facility>();
    
    for (TemplateDefinition template : templates) {
      // Only visible facility templates with a non-empty category are kept. Templates that share a
      // category merge into one Facility, kept in first-seen order through the map.
      if (template.forType.equals("facility") && !template.hidden && template.category.length() > 0) {
        Facility facility = facilitiesByCategory.get(template.category);
        if (facility == null) {
          facility = new Facility(template.category);
          facilities.add(facility);
          facilitiesByCategory.put(template.category, facility);
        }
        // Placemarks are looked up by template id; a template with no entry still creates its
        // category, which may then have no placemarks.
        List<Placemark> typePlacemarks = placemarksByType.get(template.id);
        if (typePlacemarks != null) {
          facility.placemarks.addAll(typePlacemarks);
        }
      }
    }
    
    return facilities;
  }
  
  @Override
  public String toString() {
    return name;
  }

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getImageURL() {
    return null;
  }
}
