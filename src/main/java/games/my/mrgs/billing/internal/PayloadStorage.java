/*
 * Maps each product id to a small JSON object holding the payload and the current user id. Writes
 * go to shared preferences when the app context is known, and to an in-memory map otherwise. Reads
 * try the preferences first and fall back to that map. getPayload and retrieveUserFromPayload
 * share one read path that parses the stored JSON and returns one key.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer payloads of purchases, one per product id, with the user who started the purchase.
 * A store reports a purchase later, maybe in another session, so the entries are kept in the
 * application's shared preferences; a newer purchase of the same product replaces the entry.
 */
public final class PayloadStorage {

    /**
     * Name of the preferences file; keys are product ids and values are JSON text such as
     * {"payload":"p","userId":"u"}.
     */
    static final String PREFERENCES = "mrgs.billing.payloads";
    private static final String J_PAYLOAD = "payload";
    private static final String J_USER_ID = "userId";

    /**
     * Entries written while the application context was not known yet.
     */
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public PayloadStorage() {
    }

    /**
     * Keeps payload (may be null: no payload) for productId together with the current user id.
     * A null or empty productId is ignored.
     */
    public void putPayload(String productId, String payload) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        final JSONObject entry = new JSONObject();
        try {
            // A null payload leaves the key out, so getPayload later returns empty.
            if (payload != null) {
                entry.put(J_PAYLOAD, payload);
            }
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
            // An empty user id is not stored, so retrieveUserFromPayload reports it as unknown.
            if (userId != null && !userId.isEmpty()) {
                entry.put(J_USER_ID, userId);
            }
        } catch (JSONException e) {
            MRGSLog.error("PayloadStorage couldn't keep the payload of " + productId + ", cause: " + e);
            return;
        }
        // The whole entry is replaced, so a newer purchase without a payload also clears the old
        // payload.
        final String value = entry.toString();
        final SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString(productId, value).apply();
            // Drops any copy written before the context was known, so the map never holds an entry
            // older than the stored one.
            entries.remove(productId);
        } else {
            // Map entries last only as long as the process, and this class never copies them into
            // the preferences.
            entries.put(productId, value);
        }
    }

    /**
     * The payload kept for productId; empty for a null id, an unknown id or a purchase without
     * payload.
     */
    public Optional<String> getPayload(String productId) {
        return read(productId, J_PAYLOAD);
    }

    /**
     * The user who started the latest purchase of productId; empty when unknown.
     */
    public Optional<String> retrieveUserFromPayload(String productId) {
        return read(productId, J_USER_ID);
    }

    private Optional<String> read(String productId, String key) {
        if (productId == null || productId.isEmpty()) {
            return Optional.empty();
        }
        final SharedPreferences preferences = preferences();
        // When both places hold an entry for the id, the preferences win.
        String value = preferences != null ? preferences.getString(productId, null) : null;
        if (value == null) {
            value = entries.get(productId);
        }
        if (value == null) {
            return Optional.empty();
        }
        try {
            final JSONObject entry = new JSONObject(value);
            // The has check returns empty for a missing key; e.g. a stored {"userId":"u"} gives an
            // empty payload and the user "u".
            return entry.has(key) ? Optional.ofNullable(entry.optString(key, null)) : Optional.<String>empty();
        } catch (JSONException e) {
            // Stored text that is not JSON is logged and read as empty.
            MRGSLog.error("PayloadStorage couldn't read the payload of " + productId + ", cause: " + e);
            return Optional.empty();
        }
    }

    private static SharedPreferences preferences() {
        final Context context = MRGService.getAppContext();
        // A null context sends both reads and writes to the in-memory map.
        return context != null ? MRGSSharedPreferences.newInstance(context, PREFERENCES) : null;
    }
}
