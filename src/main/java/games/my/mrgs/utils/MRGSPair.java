/*
 * Holds two values in final fields and defines equality and hashing over both, so pairs can serve
 * as map keys and set members.
 */
package games.my.mrgs.utils;

import java.util.Objects;

/**
 * An immutable pair of two values; equal when both values are equal, so pairs can live in sets.
 */
public final class MRGSPair<F, S> {

    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any MRGSPair qualifies, whatever its type arguments; only the two values decide
        // equality, and Objects.equals handles nulls.
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // This matches equals; if a stored value is mutable and changes after the pair goes into a
        // hash set, the pair can no longer be found there.
        return Objects.hash(first, second);
    }
}
