/*
 * Immutable holder of the IronSource adapter section of the remote config. It is created through
 * from and exposes the section only as text through toString.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Immutable IronSource adapter section of the remote config. Nothing reads its fields yet, so it
 * keeps the section as received.
 */
public final class IronSourceAdapterConfig {
    @NonNull
    private final String originalJson;

    private IronSourceAdapterConfig(@NonNull JSONObject json) {
        // The JSON is turned into a string at construction, so later changes to the passed object
        // do not show up here.
        this.originalJson = json.toString();
    }

    @NonNull
    static IronSourceAdapterConfig from(@NonNull JSONObject json) {
        return new IronSourceAdapterConfig(json);
    }

    @Override
    public String toString() {
        // Prints the section as it was stored, for logging the config.
        return "IronSourceAdapterConfig{" + originalJson + '}';
    }
}
