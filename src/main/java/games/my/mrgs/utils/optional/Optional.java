/*
 * Represents presence by whether value is null, so a null value can never be present. of rejects
 * null, ofNullable maps null to the shared EMPTY instance, and the accessors branch on the same
 * null test.
 */
package games.my.mrgs.utils.optional;

import java.util.NoSuchElementException;

/**
 * Holder for a value that may be absent.
 */
public final class Optional<T> {

    /**
     * One shared empty instance serves every type argument; the unchecked cast in empty() is sound
     * because it holds only null.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * @throws NullPointerException if value is null
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of called with null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        // Null always yields the shared EMPTY instance, and any other value a new holder.
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException if no value is present
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        // other is returned as given, so orElse(null) on an empty Optional returns null.
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
