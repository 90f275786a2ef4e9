/*
 * Declares the success and failure ends of one COPPA server call. A failure can carry any
 * Exception, from a missing app id to an unreadable answer.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

/**
 * The answer of a COPPA server request, on the HTTP client's background thread: the answer's
 * data, or why there is none.
 */
public interface Callback<T> {

    void onSuccess(@NonNull T data);

    void onFailure(@NonNull Exception ex);
}
