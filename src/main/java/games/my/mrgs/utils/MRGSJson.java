/*
 * Parses JSON text with org.json and rebuilds it as MRGSMap and MRGSList trees, then writes such
 * trees back to compact JSON text by hand. Parsing goes through parse, which rejects trailing
 * text, and fromJson, which converts recursively. Writing goes through write, which dispatches on
 * the runtime type and recurses into maps, iterables and arrays. Any parse error becomes a null
 * result, never an exception.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON text to MRGSMap/MRGSList trees and back. Objects become MRGSMap, arrays
 * MRGSList, JSON null becomes null; numbers stay Integer, Long or Double as written.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Answers null when the text is null or not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        Object value = parse(json);
        // A valid scalar document such as "5" or "\"a\"" also parses, but it is neither a map nor
        // a list, so it yields null here.
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    /**
     * Answers null when the text is null or not a JSON array.
     */
    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    public static String stringWithMap(Map<?, ?> map) {
        StringBuilder out = new StringBuilder();
        // Each key is written through String.valueOf, so a null key ends up as "null" and any
        // non-string key as its toString.
        write(out, map);
        return out.toString();
    }

    public static String stringWithList(List<?> list) {
        StringBuilder out = new StringBuilder();
        write(out, list);
        return out.toString();
    }

    /**
     * Like JSONObject.optString, but answers "" for a JSON null as well as for a missing key.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL, so both cases return ""
        // before optString runs.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            // Empty or malformed text makes nextValue throw a JSONException, which the catch below
            // turns into null.
            Object value = tokener.nextValue();
            // Trailing text after the value makes the whole input invalid.
            if (tokener.more() && tokener.nextClean() != 0) {
                // nextClean skips whitespace and returns 0 at the end, so "{} " is accepted while
                // "{} x" is rejected.
                return null;
            }
            return fromJson(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Recurses depth-first, so a nested object at any depth becomes an MRGSMap inside the parent's
     * map or list.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is swapped for a real null; other scalars pass through with the type
        // org.json gave them.
        return value == JSONObject.NULL ? null : value;
    }

    private static void write(StringBuilder out, Object value) {
        // Null is checked first because every later branch calls methods on the value.
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, Array.get(value, i));
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or Infinity.
            out.append(Double.isNaN(number) || Double.isInfinite(number) ? "null" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            // org.json values are appended through their own toString, which already produces JSON
            // text.
            out.append(value);
        } else {
            // Any other type, for example an enum or a Character, is written as a quoted string of
            // its toString.
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        // quote adds the surrounding double quotes and escapes quotes, backslashes and control
        // characters.
        out.append(JSONObject.quote(text));
    }
}
