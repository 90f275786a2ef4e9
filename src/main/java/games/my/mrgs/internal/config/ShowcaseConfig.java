/*
 * Immutable showcase settings parsed once from their JSON section and read through the two
 * getters. A missing or empty image URL is normalized to null, so readers test only for null.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Immutable showcase section of the remote config: whether the header is hidden and the URL of
 * the custom title image.
 */
public final class ShowcaseConfig {
    private static final String J_HIDE_HEADER = "hideHeader";
    private static final String J_IMG_URL = "imgUrl";

    private final boolean shouldHideHeader;
    @Nullable
    private final String imgUrl;

    /**
     * A missing "hideHeader" shows the header; a missing, null or empty "imgUrl" gives null.
     */
    private ShowcaseConfig(@NonNull JSONObject json) {
        // optBoolean gives false for a missing key.
        this.shouldHideHeader = json.optBoolean(J_HIDE_HEADER);
        // isNull covers both a missing key and JSON null. Without it, optString would turn a JSON
        // null into the text "null". A number such as 5 comes back as "5".
        String url = json.isNull(J_IMG_URL) ? null : json.optString(J_IMG_URL);
        // An empty string is folded into null, so getImgUrl is either null or non-empty.
        this.imgUrl = url == null || url.isEmpty() ? null : url;
    }

    @NonNull
    static ShowcaseConfig from(@NonNull JSONObject json) {
        return new ShowcaseConfig(json);
    }

    public boolean shouldHideHeader() {
        return shouldHideHeader;
    }

    @Nullable
    public String getImgUrl() {
        return imgUrl;
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "shouldHideHeader=" + shouldHideHeader +
                ", imgUrl='" + imgUrl + '\'' +
                '}';
    }
}
