/*
 * One-argument callback, taken by Optional.ifPresent and by MRGSThreadUtil callbacks.
 */
package games.my.mrgs.utils.optional;

/**
 * Callback that receives one value.
 */
public interface Consumer<T> {

    void accept(T value);
}
