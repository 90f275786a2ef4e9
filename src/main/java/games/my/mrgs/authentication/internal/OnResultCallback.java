/*
 * Reports an internal sign-in step's outcome: onSuccess with the value or onFailure with the
 * error.
 */
package games.my.mrgs.authentication.internal;

/**
 * Result of an internal step of a sign-in: a value or a failure.
 *
 * @param <T> the value
 * @param <E> the failure
 */
public interface OnResultCallback<T, E> {

    void onSuccess(T result);

    void onFailure(E error);
}
