package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

/**
 * Result of a sign-in through {@link MRGSAuthentication#login}.
 */
public interface MRGSLoginCallback {

    /**
     * The user signed in; credentials hold the network's social id, the user and the token.
     */
    void onSuccess(MRGSCredentials credentials);

    /**
     * The sign-in failed or was cancelled; see {@link MRGSAuthenticationError} for the codes.
     */
    void onError(MRGSError error);
}
