/*
 * Contract for a one-shot result built from one or more asynchronous store calls. Implementations
 * decide how the parts are joined; callers only pass a ResultCallback.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Gathers a result from one or more asynchronous store requests (e.g. several batches of a
 * products query) and hands it over once: either the whole result or the first error.
 *
 * @param <T> the collected result, e.g. a list of products
 */
public interface Collector<T> {

    /**
     * Starts collecting; callback gets exactly one of onSuccess or onFailed.
     */
    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {

        void onSuccess(T result);

        void onFailed(MRGSError error);
    }
}
