/*
 * Declares the success and failure ends of an e-mail request, carrying either a typed response or
 * an MRGSError.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * The answer to an e-mail request, delivered on the main thread.
 */
public interface OnResponseCallback<T> {

    void onSuccess(@NonNull T response);

    void onFailure(@NonNull MRGSError error);
}
