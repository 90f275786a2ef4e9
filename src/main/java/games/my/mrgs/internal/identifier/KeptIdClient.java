/*
 * Base for IdClient sources: a subclass's getInfo passes each answer through keep, which records
 * it for getId and hasId and returns it as an Info.
 */
package games.my.mrgs.internal.identifier;

import androidx.annotation.Nullable;

/**
 * An IdClient that keeps the last answer of its source for getId and hasId.
 */
public abstract class KeptIdClient implements IdClient {
    private volatile String id;
    /**
     * Starts as limited, so hasId is false before keep has ever been called.
     */
    private volatile boolean isLimitAdTrackingEnabled = true;

    /**
     * Keeps an answer of the source and hands it on.
     */
    protected final Info keep(@Nullable final String infoId, final boolean limited) {
        id = infoId;
        isLimitAdTrackingEnabled = limited;
        return new Info() {
            @Nullable
            @Override
            public String getId() {
                return infoId;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return limited;
            }
        };
    }

    @Nullable
    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasId() {
        // The id is read once into a local, so the null check and the set lookup test the same
        // value.
        final String current = id;
        return current != null && !INVALID_IDS.contains(current) && !isLimitAdTrackingEnabled;
    }
}
