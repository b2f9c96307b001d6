/*
 * Static collection helpers: first and last element lookup that returns null on empty lists,
 * grouping objects by the String value of a public field read through reflection, mapping with a
 * Collector while dropping null results, and joining elements into a delimited string.
 */
package meridian.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Coll {
    public static <E> E first(List<E> list) {
        return list.size() > 0 ? list.get(0) : null;
    }

    public static <E> E last(List<E> list) {
        return list.size() > 0 ? list.get(list.size() - 1) : null;
    }

    public static <E> Map<String, List<E>> groupedWithKey(Collection<E> list, String key) {
        Map<String, List<E>> result = new HashMap<String, List<E>>();
        Field field = null;
        for(E item : list) {
            // The field is looked up on each item's class until one is found, then reused for
            // every later item; items where it cannot be read are skipped.
            if (field == null) {
                try {
                    field = item.getClass().getField(key);
                } catch (Exception e) {
                    // field not found
                }
            }
            if (field != null) {
                String fieldValue = null;
                try {
                    // Non-String values throw ClassCastException and null values leave fieldValue
                    // null, so in both cases the item joins no group. Example: fields holding "A",
                    // "B", "A" give {A=[first, third], B=[second]}, keeping input order within a
                    // group.
                    fieldValue = (String)field.get(item);
                } catch (Exception e) {
                    // value is not a String
                }

                if (fieldValue != null) {
                    List<E> items = result.get(fieldValue);
                    if (items != null) {
                        //add item to existing group
                        items.add(item);
                    } else {
                        // create the group
                        items = new ArrayList<E>();
                        items.add(item);
                        result.put(fieldValue, items);
                    }
                }
            }
        }
        return result;
    }

    public static interface Collector<J,K> {
        public K apply(J item);
    }

    public static <J,K> Collection<K> collect(Collection<J> collection, Collector<J,K> collector) {
        ArrayList<K> result = new ArrayList<K>();
        // A null collection or collector yields an empty list rather than an exception.
        if (collection != null && collector != null) {
            for(J item : collection) {
                K val = collector.apply(item);
                if (val != null) {
                    result.add(val);
                }
            }
        }
        return result;
    }
    
    public static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            // Stops before a trailing delimiter: [1, 2, 3] with ", " gives "1, 2, 3", and an empty
            // collection gives "".
            if (!iter.hasNext()) {
              break;                  
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }
}
