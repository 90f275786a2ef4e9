package com.gaa.sdk.auth;

/**
 * Stand-in for ONE store's sign-in SDK: whether the account is signed in to the store.
 */
public final class SignInResult {

    private final boolean successful;

    SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
