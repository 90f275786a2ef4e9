package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): what a sign-in asks for,
 * i.e. the account id, an id token or a server auth code for a server client id, and scopes. The
 * account the stand-in signs in with carries only what was asked for.
 */
public final class GoogleSignInOptions {

    /** The scope DEFAULT_SIGN_IN asks for: the basic profile. */
    static final String SCOPE_PROFILE = "profile";
    /** The scope DEFAULT_GAMES_SIGN_IN asks for: Play Games. */
    static final String SCOPE_GAMES_LITE = "https://www.googleapis.com/auth/games_lite";

    private static final String EXTRA_REQUEST_ID = "com.google.android.gms.auth.api.signin.REQUEST_ID";
    private static final String EXTRA_ID_TOKEN_CLIENT_ID = "com.google.android.gms.auth.api.signin.ID_TOKEN_CLIENT_ID";
    private static final String EXTRA_SERVER_AUTH_CODE_CLIENT_ID = "com.google.android.gms.auth.api.signin.SERVER_AUTH_CODE_CLIENT_ID";
    private static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.SCOPES";

    /** The account id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(true, null, null, Collections.singleton(SCOPE_PROFILE));
    /** Play Games sign-in: the games scope only (the id must be asked for with requestId). */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(false, null, null, Collections.singleton(SCOPE_GAMES_LITE));

    private final boolean requestId;
    @Nullable
    private final String idTokenClientId;
    @Nullable
    private final String serverAuthCodeClientId;
    @NonNull
    private final Set<String> scopes;

    private GoogleSignInOptions(boolean requestId, @Nullable String idTokenClientId,
                                @Nullable String serverAuthCodeClientId, @NonNull Set<String> scopes) {
        this.requestId = requestId;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
    }

    boolean isIdRequested() {
        return requestId;
    }

    boolean isIdTokenRequested() {
        return idTokenClientId != null;
    }

    boolean isServerAuthCodeRequested() {
        return serverAuthCodeClientId != null;
    }

    @NonNull
    Set<String> getScopeUris() {
        return scopes;
    }

    /** Written into the sign-in intent so the sign-in screen's answer can say what was asked. */
    void writeTo(@NonNull Bundle extras) {
        extras.putBoolean(EXTRA_REQUEST_ID, requestId);
        extras.putString(EXTRA_ID_TOKEN_CLIENT_ID, idTokenClientId);
        extras.putString(EXTRA_SERVER_AUTH_CODE_CLIENT_ID, serverAuthCodeClientId);
        extras.putStringArrayList(EXTRA_SCOPES, new ArrayList<>(scopes));
    }

    /** The options written by writeTo, or null when the extras carry none. */
    @Nullable
    static GoogleSignInOptions readFrom(@Nullable Bundle extras) {
        if (extras == null || !extras.containsKey(EXTRA_SCOPES)) {
            return null;
        }
        final ArrayList<String> scopes = extras.getStringArrayList(EXTRA_SCOPES);
        return new GoogleSignInOptions(
                extras.getBoolean(EXTRA_REQUEST_ID, false),
                extras.getString(EXTRA_ID_TOKEN_CLIENT_ID),
                extras.getString(EXTRA_SERVER_AUTH_CODE_CLIENT_ID),
                scopes != null ? new LinkedHashSet<>(scopes) : Collections.<String>emptySet());
    }

    /**
     * The real builder also has a no-argument constructor, requestEmail and requestProfile, which
     * this stub lacks.
     */
    public static final class Builder {
        private boolean requestId;
        @Nullable
        private String idTokenClientId;
        @Nullable
        private String serverAuthCodeClientId;
        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder(@NonNull GoogleSignInOptions options) {
            requestId = options.requestId;
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
            scopes.addAll(options.scopes);
        }

        @NonNull
        public Builder requestId() {
            requestId = true;
            return this;
        }

        @NonNull
        public Builder requestIdToken(@NonNull String serverClientId) {
            // Two different server client ids for requestIdToken and requestServerAuthCode are
            // both kept here, whereas the real builder throws when they differ.
            idTokenClientId = checkClientId(serverClientId);
            return this;
        }

        @NonNull
        public Builder requestServerAuthCode(@NonNull String serverClientId) {
            serverAuthCodeClientId = checkClientId(serverClientId);
            return this;
        }

        @NonNull
        public Builder requestScopes(@NonNull Scope scope, @NonNull Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope other : scopes) {
                this.scopes.add(other.getScopeUri());
            }
            return this;
        }

        @NonNull
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestId, idTokenClientId, serverAuthCodeClientId, scopes);
        }

        /** As the real builder: a server client id is required (an empty one is a developer error). */
        private static String checkClientId(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            return serverClientId;
        }
    }
}
