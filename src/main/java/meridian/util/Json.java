/*
 * Helpers for org.json values: converting a JSONArray into lists, and deep equality for arrays and
 * objects. The public equal methods check identity, null, class and size, then compare each
 * element or key through the private Object overload, which calls back into them for nested arrays
 * and objects.
 */
package meridian.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
    public static List<Object> iterable(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0, j = array.length(); i < j; i++) {
            list.add(array.get(i));
        }
        return list;
    }

    public static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for(int i = 0, j = array.length(); i < j; i++) {
            // Throws ClassCastException when an element is not a JSONObject; strings does the same
            // for non-String elements.
            list.add((JSONObject) array.get(i));
        }
        return list;
    }

    public static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for(int i = 0, j = array.length(); i < j; i++) {
            list.add((String) array.get(i));
        }
        return list;
    }

    public static boolean equal(JSONArray arr1, JSONArray arr2) throws JSONException {
        if (arr1 == arr2) {
            return true;
        } else if (arr1 == null || arr2 == null) {
            return false;
        } else if (arr1.getClass() != arr2.getClass()) {
            return false;
        } else if (arr1.length() != arr2.length()) {
            return false;
        } else {
            for(int i = 0, j = arr1.length(); i < j; i++) {
                if (!Json.equal(arr1.get(i), arr2.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean equal(JSONObject obj1, JSONObject obj2) throws JSONException {
        if (obj1 == obj2) {
            return true;
        } else if (obj1 == null || obj2 == null) {
            return false;
        } else if (obj1.getClass() != obj2.getClass()) {
            return false;
        } else if (obj1.length() != obj2.length()) {
            return false;
        } else if (obj1.length() == 0) {
            return true;
        } else {
            // Keys are taken from obj1 only; the equal sizes checked above mean obj2 has the same
            // number of keys.
            for(Object key : Json.iterable(obj1.names())) {
                if (!Json.equal(obj1.get((String)key), obj2.get((String)key))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean equal(Object obj1, Object obj2) throws JSONException {
        // Values must match in class as well as in value, so Integer 1 and Double 1.0 are unequal.
        if (obj1.getClass() != obj2.getClass()) {
            return false;
        } else if (obj1 instanceof JSONObject) {
            return Json.equal((JSONObject)obj1, (JSONObject)obj2);
        } else if (obj1 instanceof JSONArray) {
            return Json.equal((JSONArray)obj1, (JSONArray)obj2);
        } else {
            // Strings, numbers, booleans and JSONObject.NULL are compared with equals.
            return obj1.equals(obj2);
        }
    }
}
