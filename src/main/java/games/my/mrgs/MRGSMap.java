/*
 * Hash map with helper accessors for building and reading JSON-like request and reply trees;
 * getFromPath descends through nested maps, and asJsonString serializes the tree through MRGSJson.
 */
package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of objects whose values may be nested MRGSMap and MRGSList instances, as produced by
 * MRGSJson.
 */
public class MRGSMap extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    /**
     * Puts the value and answers this map, so calls can be chained.
     */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * Answers the value for the key, or defaultValue when the key is absent or maps to null.
     */
    public Object get(Object key, Object defaultValue) {
        // A key mapped to null is treated like an absent key, so get("k", d) answers d in both
        // cases.
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Walks nested maps along the keys; answers null as soon as a step is missing or not a map.
     */
    public Object getFromPath(Object... keys) {
        Object current = this;
        for (Object key : keys) {
            // Checked before each lookup: keys ("GET","action") on {GET:{action:x}} yield x,
            // {GET:"s"} yields null at the second step, and no keys at all yield the map itself.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
