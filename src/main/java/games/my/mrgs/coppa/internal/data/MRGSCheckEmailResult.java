/*
 * Turns the check answer's array into an unmodifiable list of MRGSEmailToken, one per object item,
 * in the array's order.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to a check: the state of each request it knows of.
 */
public final class MRGSCheckEmailResult {

    private final List<MRGSEmailToken> tokens;

    private MRGSCheckEmailResult(List<MRGSEmailToken> tokens) {
        // The list is unmodifiable, so getTokens can return it directly.
        this.tokens = Collections.unmodifiableList(tokens);
    }

    /**
     * Reads a list of {"token", "valid", "proceeded"}; an item that is not an object is left out.
     */
    @NonNull
    public static MRGSCheckEmailResult from(@NonNull JSONArray data) {
        // The capacity is the array length; skipped items only leave the list shorter.
        final List<MRGSEmailToken> tokens = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); i++) {
            final JSONObject item = data.optJSONObject(i);
            // optJSONObject is null for an item that is not an object, such as a string, number or
            // null. That item is logged and skipped, so one bad item does not fail the whole
            // check.
            if (item == null) {
                MRGSLog.error("MRGSCheckEmailResult: skipped " + data.opt(i));
                continue;
            }
            tokens.add(MRGSEmailToken.from(item));
        }
        return new MRGSCheckEmailResult(tokens);
    }

    @NonNull
    public List<MRGSEmailToken> getTokens() {
        return tokens;
    }

    @Override
    public String toString() {
        return "MRGSCheckEmailResult{tokens=" + tokens + '}';
    }
}
