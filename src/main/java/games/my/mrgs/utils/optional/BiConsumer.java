/*
 * Two-argument callback interface used with the SDK's own Optional helpers.
 */
package games.my.mrgs.utils.optional;

/**
 * Callback that receives two values.
 */
public interface BiConsumer<T, U> {

    void accept(T first, U second);
}
