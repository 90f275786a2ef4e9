package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account as the app sees it. Each
 * value is there only when the sign-in options asked for it (the id with requestId, the id token
 * with requestIdToken, the auth code with requestServerAuthCode); otherwise it is null.
 */
public class GoogleSignInAccount {

    /**
     * Only id, id token and auth code; the real account also has email, display name and granted
     * scopes.
     */
    @Nullable
    private final String id;
    @Nullable
    private final String idToken;
    @Nullable
    private final String serverAuthCode;

    GoogleSignInAccount(@Nullable String id, @Nullable String idToken, @Nullable String serverAuthCode) {
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getIdToken() {
        return idToken;
    }

    @Nullable
    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + "}";
    }
}
