/*
 * Loads one page of the flow from the assets and fills in its placeholders: first the
 * localization's texts, then the page's own values. Kind identifies the page to PageRouter, which
 * compares kinds to replace pages and to match requests. On the check page, values holds the
 * e-mail under VALUE_EMAIL.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * One page of the flow: an HTML file of the app's assets, given its texts ({{key}} names from the
 * localization) and, on the check page, the e-mail address ({{email}}, HTML-escaped).
 */
public final class WebPage {

    enum Kind {
        BIRTHDAY, EMAIL, CHECK, RESTRICT
    }

    /**
     * Both the key in values and the name of the placeholder that shows the address.
     */
    static final String VALUE_EMAIL = "email";

    private final Kind kind;
    private final String file;
    private final Localization localization;
    private final Map<String, String> values;

    WebPage(@NonNull Kind kind, @NonNull String file, @NonNull Localization localization,
            @NonNull Map<String, String> values) {
        this.kind = kind;
        this.file = file;
        this.localization = localization;
        this.values = values;
    }

    WebPage(@NonNull Kind kind, @NonNull String file, @NonNull Localization localization) {
        this(kind, file, localization, Collections.<String, String>emptyMap());
    }

    Kind getKind() {
        return kind;
    }

    /**
     * The page's HTML, ready to show.
     *
     * @throws IOException when the file is not in the assets
     */
    @NonNull
    public String getContent(@NonNull Context context) throws IOException {
        // The whole file is read into memory on every call; nothing is cached, so each call opens
        // the asset again.
        String html = MRGSStreamUtils.streamToString(context.getAssets().open(file));
        // Texts first, so a text may itself name a value, e.g. "We sent a letter to {{email}}".
        html = localization.localize(html);
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Each value is HTML-escaped before it goes in, so an address containing < or & shows
            // as text and not as markup.
            html = html.replace("{{" + value.getKey() + "}}", TextUtils.htmlEncode(value.getValue()));
        }
        return html;
    }

    @Override
    public String toString() {
        return "WebPage{" + kind + ", file='" + file + "', values=" + values + '}';
    }
}
