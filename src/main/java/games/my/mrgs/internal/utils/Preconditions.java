/*
 * Static guards that throw at once with the caller's message. They return nothing, so callers use
 * them as statements before touching the argument.
 */
package games.my.mrgs.internal.utils;

/**
 * Argument checks that throw with the caller's message.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws NullPointerException when the reference is null
     */
    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * @throws IllegalArgumentException when the string is null or empty
     */
    public static void checkStringNotEmpty(String string, String message) {
        // Only null and the zero-length string fail; a value such as " " passes.
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
