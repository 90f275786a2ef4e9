/*
 * Callback pair for a step that ends in a Facebook token: one method receives the token, the other
 * the error.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * Result of a step that yields a Facebook token: the browser login or a token refresh.
 */
public interface FacebookLogin {

    void onSuccess(@NonNull Token token);

    void onError(@NonNull MRGSError error);
}
