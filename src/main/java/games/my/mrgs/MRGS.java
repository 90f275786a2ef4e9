/*
 * Collects static helpers the SDK shares. User defaults go through a SharedPreferences file looked
 * up on each call. While MRGService has no application context, reads fall back to the default and
 * writes are dropped quietly. The other helpers are self-contained: Unix time and local day
 * numbers, lowercase-hex MD5 digests, bounded random numbers, sorted URL-query building that
 * recurses into nested maps, random ids built from MD5, and a repeating-key XOR used for both
 * encode and decode.
 */
package games.my.mrgs;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Static SDK helpers: persistent user defaults, time, hashing, random values, query formatting and
 * the symmetric encoding of the SDK's stored files.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private MRGS() {
    }

    /**
     * Returns null when no application context is available yet.
     */
    private static SharedPreferences userDefaults() {
        if (MRGService.getAppContext() == null) {
            MRGSLog.d("MRGS user defaults are unavailable: no application context.");
            return null;
        }
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        SharedPreferences preferences = userDefaults();
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        SharedPreferences preferences = userDefaults();
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static int getUserDefaults(String key, int defaultValue) {
        SharedPreferences preferences = userDefaults();
        return preferences == null ? defaultValue : preferences.getInt(key, defaultValue);
    }

    public static void setUserDefaults(String key, String value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            // apply() makes the value visible to a following get at once, but writes it to disk
            // asynchronously.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void setUserDefaults(String key, boolean value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void setUserDefaults(String key, int value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Current Unix time in seconds.
     */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Number of the current day since the epoch, counted in the device's time zone, so it changes
     * at local midnight.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        // Adding the zone offset for this instant moves the day boundary to local midnight. With
        // an offset of +3 hours, 22:00 UTC on day 19000 becomes 01:00 local time and returns
        // 19001.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the string, or "" for null.
     */
    public static String md5(String string) {
        if (string == null) {
            return "";
        }
        // Each call gets a fresh digest, so concurrent calls share no state.
        MessageDigest digest = newMd5();
        digest.update(string.getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest());
    }

    /**
     * Lowercase hex MD5 of the file's content, or "" when the file cannot be read.
     */
    public static String md5File(String path) {
        MessageDigest digest = newMd5();
        // Reads the file in 8 KB chunks, so a large file is never held in memory whole. Any
        // failure, a missing file included, is logged and makes the method return the empty
        // result.
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (Exception e) {
            MRGSLog.error("MRGS couldn't compute md5 of file " + path, e);
            return "";
        }
        return toHex(digest.digest());
    }

    /**
     * True for 32 lowercase hex digits, the form md5 and md5File produce.
     */
    public static boolean isMd5Hash(String string) {
        // The match must cover the whole string, so uppercase hex or another length fails; a
        // 40-digit SHA-1 hex string, for example, is rejected.
        return string != null && string.matches("[0-9a-f]{32}");
    }

    /**
     * Random number from min to max, both inclusive.
     */
    public static int random(int min, int max) {
        // The bound is widened to long so that max = Integer.MAX_VALUE does not overflow. If min
        // is greater than max, nextLong throws IllegalArgumentException. For random(1, 3) the
        // range is 1 up to 4 exclusive, giving 1, 2 or 3.
        return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }

    /**
     * Builds a URL query "key=value&..." with keys in sorted order and keys and values URL-encoded.
     * Nested maps are written as prefix[key]=value; a null prefix means the top level.
     */
    public static String formatForHTTP(Map<?, ?> params, String prefix) {
        // Keys become strings first, so they are ordered by their text. Two keys with the same
        // text keep only the value seen last.
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // The name is encoded once here and passed on as the prefix of a nested map, so the
            // brackets and deeper levels are not encoded again. For example, {b=2, a={y=null,
            // x=1}} gives a[x]=1&a[y]=&b=2.
            String name = prefix == null ? urlEncode(entry.getKey()) : prefix + "[" + urlEncode(entry.getKey()) + "]";
            Object value = entry.getValue();
            String part;
            if (value instanceof Map) {
                part = formatForHTTP((Map<?, ?>) value, name);
                // An empty nested map adds nothing, not even a separator.
                if (part.isEmpty()) {
                    continue;
                }
            } else {
                // A null value still writes the name, followed by an empty value.
                part = name + "=" + (value == null ? "" : urlEncode(String.valueOf(value)));
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(part);
        }
        return query.toString();
    }

    /**
     * A new id on every call: the MD5 of the device id, the current time and a random number.
     */
    public static String generateUniqueIdNew(String deviceId) {
        // The time and a random long are mixed in, so two calls for the same device differ. A null
        // deviceId is written as the text null.
        return md5(deviceId + ":" + System.currentTimeMillis() + ":" + ThreadLocalRandom.current().nextLong());
    }

    /**
     * XORs the data with the key repeated over its length; an empty key leaves the data unchanged.
     * decode with the same key restores the input.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        return xor(data, key);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, true);
    }

    /**
     * Reverses encode. Returns null for null data, logging that only when logFailure is set.
     */
    public static byte[] decode(byte[] data, byte[] key, boolean logFailure) {
        if (data == null) {
            if (logFailure) {
                MRGSLog.error("MRGS couldn't decode data: data is null");
            }
            return null;
        }
        return xor(data, key);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        // Works on a copy, so the caller's array is never changed. Null data from encode throws
        // NullPointerException here, while decode filters null data out earlier.
        byte[] result = data.clone();
        if (key.length == 0) {
            return result;
        }
        for (int i = 0; i < result.length; i++) {
            // The key index wraps around: data {1, 2, 3} with key {0x0F, 0xF0} gives {0x0E, 0xF2,
            // 0x0C}, and applying the same key again gives back {1, 2, 3}.
            result[i] ^= key[i % key.length];
        }
        return result;
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps the checked exception.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign extension of negative bytes: 0xAB (-85) >> 4
            // is -6, and & 0xF turns that into 0xA, written as a. forDigit produces lowercase
            // letters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    private static String urlEncode(String value) {
        try {
            // UTF-8 is always supported, so the catch only wraps the checked exception; URLEncoder
            // writes a space as + rather than %20.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
