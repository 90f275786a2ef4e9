package com.gaa.sdk.auth;

/**
 * Stand-in for ONE store's sign-in SDK: receives the outcome of a sign-in flow.
 */
public interface OnAuthListener {

    void onResponse(SignInResult signInResult);
}
