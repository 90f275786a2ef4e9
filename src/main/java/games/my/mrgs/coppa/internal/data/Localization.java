/*
 * Holds one language's page texts as an ordered key-to-text map and puts them into page HTML. The
 * JSON constructor takes every key except "language" and turns non-string values into text. toJson
 * writes the same keys back, so an entry can be stored and read again. withoutTexts has an empty
 * map, so its localize returns the HTML unchanged.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts of the flow's pages in one language, one entry of coppa/mrgscoppa_langs.json:
 * {"language": "en", "key": "text", ...}. A page names a text as {{key}}; a value that is not a
 * string (e.g. a list of month names for a script) is put in as its JSON.
 */
public final class Localization {

    private static final String J_LANGUAGE = "language";

    private final String language;
    private final Map<String, String> texts;

    /**
     * @throws JSONException when the entry has no "language"
     */
    public Localization(@NonNull JSONObject json) throws JSONException {
        // getString throws when "language" is missing; every other key goes through readTexts.
        this(json.getString(J_LANGUAGE), readTexts(json));
    }

    private Localization(String language, Map<String, String> texts) {
        this.language = language;
        // The map is wrapped unmodifiable so it stays as read. Its LinkedHashMap order is the
        // entry's key order, which is also the order in which localize replaces names.
        this.texts = Collections.unmodifiableMap(texts);
    }

    /**
     * A language without texts: pages keep their {{key}} names.
     */
    @NonNull
    public static Localization withoutTexts(@NonNull String language) {
        return new Localization(language, new LinkedHashMap<>());
    }

    private static Map<String, String> readTexts(JSONObject json) {
        final Map<String, String> texts = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            if (!J_LANGUAGE.equals(key)) {
                // String.valueOf(opt) keeps strings as they are and turns arrays and objects into
                // their JSON text, such as ["Jan","Feb"] for a month list. A JSON null becomes
                // "null".
                texts.put(key, String.valueOf(json.opt(key)));
            }
        }
        return texts;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * Puts the texts in place of their {{key}} names in html.
     */
    @NonNull
    public String localize(@NonNull String html) {
        String result = html;
        // Each entry replaces every {{key}} occurrence with a plain text replace; names that have
        // no entry stay as written.
        for (Map.Entry<String, String> text : texts.entrySet()) {
            result = result.replace("{{" + text.getKey() + "}}", text.getValue());
        }
        return result;
    }

    /**
     * The entry this localization was read from.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject().put(J_LANGUAGE, language);
        for (Map.Entry<String, String> text : texts.entrySet()) {
            // Values are written back as strings, so a list read from the file comes back as its
            // JSON text, not as an array.
            json.put(text.getKey(), text.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        return "Localization{language='" + language + "', texts=" + texts.keySet() + '}';
    }
}
