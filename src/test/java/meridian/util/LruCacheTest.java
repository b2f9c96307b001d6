/*
 * Exercises LruCache through an anonymous subclass. sizeOf counts a value's characters against a
 * limit of 10, create returns new-<key> on a miss except for none, and entryRemoved logs each
 * removal with the cache's size at that moment. The steps form one sequence, so each assertion
 * depends on the accesses made before it.
 */
package meridian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The tile and image caches: eviction by total size, least recently used first; get(k, false) only peeks. */
public class LruCacheTest {

    @Test
    public void evictsBySizeAndCreatesOnlyWhenAsked() {
        final List<String> removed = new ArrayList<String>();
        LruCache<String, String> cache = new LruCache<String, String>(10) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.length();
            }

            @Override
            protected String create(String key) {
                return key.equals("none") ? null : "new-" + key;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, String oldValue, String newValue) {
                // size() is read inside the callback and already excludes the removed entry: after
                // b goes, 8 remain.
                removed.add(key + (evicted ? " evicted" : " removed") + " size " + size());
            }
        };
        cache.put("a", "aaaa");
        cache.put("b", "bbbb");
        assertEquals("aaaa", cache.get("a")); // a is now the most recent
        cache.put("c", "cccc");               // 12 > 10: b goes
        assertEquals("[b evicted size 8]", removed.toString());
        assertNull(cache.get("b", false));
        // create returns null for none, so get gives null and nothing is stored, leaving the size
        // at 8.
        assertNull(cache.get("none"));
        assertEquals(8, cache.size());

        // new-d is 5 characters, and 8 + 5 = 13 > 10. So a, the least recently used since c was
        // put after a's get, is evicted, leaving c and d at 9.
        assertEquals("new-d", cache.get("d")); // 5 more: a goes, the least recent
        assertEquals("[b evicted size 8, a evicted size 9]", removed.toString());
        // remove reports evicted as false; the size drops from 9 to 4, leaving only c.
        cache.remove("d");
        assertEquals(4, cache.size());
        assertEquals("d removed size 4", removed.get(2));
    }
}
