package meridian.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds values up to a total size (sizeOf, 1 per entry unless overridden), dropping the
 * least recently used entries first. Thread-safe; entryRemoved and create run outside the lock.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> map;
	private int size;
	private final int maxSize;

	public LruCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.maxSize = maxSize;
		// Access order (the third argument, true) keeps the least recently used entry first in
		// iteration, and trimToSize evicts from there.
		this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
	}

	/**
	 * Returns the cached value, or one made by create (then cached) on a miss.
	 */
	public final V get(K key) {
		return get(key, true);
	}

	/**
	 * With create false a miss returns null and nothing is made.
	 */
	public final V get(K key, boolean create) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		synchronized (this) {
			V value = map.get(key);
			if (value != null || !create) {
				return value;
			}
		}
		// create runs outside the lock, so two threads missing on one key may both create a value;
		// the later put is undone below.
		V createdValue = create(key);
		if (createdValue == null) {
			return null;
		}
		V previous;
		synchronized (this) {
			previous = map.put(key, createdValue);
			if (previous != null) {
				// Another thread put a value meanwhile: keep that one.
				map.put(key, previous);
			} else {
				size += safeSizeOf(key, createdValue);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, createdValue, previous);
			return previous;
		}
		trimToSize(maxSize);
		return createdValue;
	}

	public final V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException("key == null || value == null");
		}
		V previous;
		synchronized (this) {
			// The new size is added before the put and the replaced value's size is taken off
			// after, so a replacement adds only the difference.
			size += safeSizeOf(key, value);
			previous = map.put(key, value);
			if (previous != null) {
				size -= safeSizeOf(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, value);
		}
		trimToSize(maxSize);
		return previous;
	}

	private void trimToSize(int max) {
		while (true) {
			K key;
			V value;
			synchronized (this) {
				if (size <= max || map.isEmpty()) {
					break;
				}
				Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
				key = toEvict.getKey();
				value = toEvict.getValue();
				map.remove(key);
				size -= safeSizeOf(key, value);
			}
			// entryRemoved runs once per evicted entry, after the lock is released.
			entryRemoved(true, key, value, null);
		}
	}

	public final V remove(K key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		V previous;
		synchronized (this) {
			previous = map.remove(key);
			if (previous != null) {
				size -= safeSizeOf(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, null);
		}
		return previous;
	}

	/**
	 * Called for each entry dropped: evicted for room (evicted true), or removed or replaced by a
	 * put (newValue is the replacement, if any).
	 */
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
	}

	protected V create(K key) {
		return null;
	}

	private int safeSizeOf(K key, V value) {
		int result = sizeOf(key, value);
		if (result < 0) {
			throw new IllegalStateException("Negative size: " + key + "=" + value);
		}
		return result;
	}

	protected int sizeOf(K key, V value) {
		return 1;
	}

	public final void evictAll() {
		// size never goes below 0, because safeSizeOf rejects negative sizes, so a limit of -1
		// evicts every entry.
		trimToSize(-1);
	}

	/**
	 * The total of sizeOf over the cached entries.
	 */
	public synchronized final int size() {
		return size;
	}
}
