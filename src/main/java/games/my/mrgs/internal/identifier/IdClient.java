/*
 * Common contract for one device-identifier source. getInfo queries the source, while getId and
 * hasId answer from the cached last result without querying again.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A source of one device identifier (advertising or vendor id). getInfo asks the source and may
 * block; getId and hasId answer from what the last getInfo learned.
 */
public interface IdClient {

    /**
     * Values a source hands out when it has no real id, e.g. the zeroed advertising id of a user
     * who limited ad tracking.
     */
    Set<String> INVALID_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "",
            "00000000-0000-0000-0000-000000000000"
    )));

    /**
     * NoClassDefFoundError is an Error, not an Exception, so a caller must catch it separately. A
     * null result means the source gave no answer.
     */
    @Nullable
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    /**
     * Null until an answer with an id has been recorded.
     */
    @Nullable
    String getId();

    /**
     * True when the last answer had a usable id, that is a valid one whose ad tracking is not
     * limited.
     */
    boolean hasId();

    /**
     * One answer of a source.
     */
    interface Info {

        @Nullable
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
