/*
 * Generic zero-argument supplier that returns a value each time get is called.
 */
package games.my.mrgs.internal.functions;

/**
 * Supplies a value on demand.
 */
public interface Provider<T> {

    T get();
}
