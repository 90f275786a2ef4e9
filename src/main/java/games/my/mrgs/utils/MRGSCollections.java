/*
 * Generic search and mapping helpers over collections, driven by caller-supplied Matcher and
 * Mapper callbacks and returning the SDK's own Optional and plain ArrayList results.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small collection helpers.
 */
public final class MRGSCollections {

    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    public interface Mapper<T, R> {
        R map(T item);
    }

    private MRGSCollections() {
    }

    /**
     * Returns the first item for which matcher accepts key, or empty when none does.
     */
    public static <T, K> Optional<T> find(Iterable<T> items, K key, Matcher<? super T, ? super K> matcher) {
        for (T item : items) {
            if (matcher.matches(item, key)) {
                // The item goes through ofNullable, so a matched null item comes back empty, the
                // same as no match at all.
                return Optional.ofNullable(item);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a new list with mapper applied to each item, in the same order.
     */
    public static <T, R> List<R> map(Collection<T> items, Mapper<? super T, ? extends R> mapper) {
        // The list is presized to the input's size, and each mapper result, null included, is
        // added as is.
        final List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.map(item));
        }
        return result;
    }
}
