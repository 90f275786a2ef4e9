/*
 * Immutable IronSource settings parsed once from their JSON section. The constructor reads the
 * switch and the segment array, builds each Segment from its object entry, and wraps the result so
 * it cannot be modified. Readers then query isSegmentEnabled and iterate getSegments without any
 * further parsing.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable IronSource section of the remote config: whether segments are reported and the
 * revenue ranges that name them.
 */
public final class IronSourceConfig {
    private static final String J_SEGMENT_ENABLED = "segmentEnabled";
    private static final String J_SEGMENTS = "segments";

    private final boolean isSegmentEnabled;
    @NonNull
    private final List<Segment> segments;

    /**
     * A missing "segmentEnabled" turns segments off. "segments" is read only when it is an array;
     * entries that are not JSON objects are skipped, so the list may be empty but is never null.
     */
    private IronSourceConfig(@NonNull JSONObject json) {
        // optBoolean gives false for a missing key.
        this.isSegmentEnabled = json.optBoolean(J_SEGMENT_ENABLED);

        List<Segment> list = new ArrayList<>();
        // optJSONArray returns null for a missing key or a non-array value, and the loop is
        // skipped in that case.
        JSONArray segmentsJson = json.optJSONArray(J_SEGMENTS);
        if (segmentsJson != null) {
            for (int i = 0; i < segmentsJson.length(); i++) {
                // Entries that are not objects are dropped while the order of the rest is kept.
                // For example, [{a}, 3, {b}] gives two segments, a then b.
                JSONObject segmentJson = segmentsJson.optJSONObject(i);
                if (segmentJson != null) {
                    list.add(Segment.from(segmentJson));
                }
            }
        }
        // The wrapper blocks changes through getSegments. The private list cannot be reached by
        // anything else, so the config stays fixed after construction.
        this.segments = Collections.unmodifiableList(list);
    }

    @NonNull
    static IronSourceConfig from(@NonNull JSONObject json) {
        return new IronSourceConfig(json);
    }

    public boolean isSegmentEnabled() {
        return isSegmentEnabled;
    }

    /**
     * Segments in the order the config lists them.
     */
    @NonNull
    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return "IronSourceConfig{" +
                "isSegmentEnabled=" + isSegmentEnabled +
                ", segments=" + segments +
                '}';
    }

    /**
     * A named revenue range; both bounds are inclusive.
     */
    public static final class Segment {
        /**
         * Key names as they appear in each segment object.
         */
        private static final String J_NAME = "name";
        private static final String J_MIN_REVENUE = "minRevenue";
        private static final String J_MAX_REVENUE = "maxRevenue";

        /**
         * Public final fields: a Segment cannot change after parsing, so it is read directly
         * without getters.
         */
        @NonNull
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        /**
         * A missing name becomes empty and missing or non-numeric bounds become 0.
         */
        private Segment(@NonNull JSONObject json) {
            this.name = json.optString(J_NAME);
            // Numeric strings are converted too. For example, "0.5" gives 0.5, while "abc" gives
            // the fallback 0.
            this.minRevenue = json.optDouble(J_MIN_REVENUE, 0);
            this.maxRevenue = json.optDouble(J_MAX_REVENUE, 0);
        }

        /**
         * Package-private: segments are created only while IronSourceConfig is being parsed.
         */
        @NonNull
        static Segment from(@NonNull JSONObject json) {
            return new Segment(json);
        }

        @Override
        public String toString() {
            return "Segment{" +
                    "name='" + name + '\'' +
                    ", minRevenue=" + minRevenue +
                    ", maxRevenue=" + maxRevenue +
                    '}';
        }
    }
}
