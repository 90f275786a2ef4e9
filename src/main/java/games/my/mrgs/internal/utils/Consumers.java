/*
 * Static factories for no-op consumers, for use where a callback is required but what it receives
 * is not needed.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Ready-made consumers.
 */
public final class Consumers {

    private Consumers() {
    }

    /**
     * A consumer that ignores what it receives.
     */
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (first, second) -> {
        };
    }
}
