/*
 * Static helpers that make map reads and writes tolerate nulls: putOpt skips null values, and get
 * falls back to a default value when an entry is missing or has the wrong type.
 */
package games.my.mrgs.internal;

import java.util.Map;

/**
 * Null-tolerant map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Puts the entry only when the value is not null.
     */
    public static <K, V> void putOpt(Map<K, V> map, K key, V value) {
        // A null value leaves the map untouched. An existing mapping for the key is kept, not
        // removed.
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Returns the value for the key, or defaultValue when it is missing, null or not of the
     * default value's type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Map<?, ?> map, Object key, T defaultValue) {
        Object value = map.get(key);
        // The type check runs only against a non-null default. For example, with {"n": 5L} and
        // get(map, "n", 0), the default's class is Integer, so the Long is rejected and 0 is
        // returned. With a null default, any stored value is returned as it is.
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }
}
