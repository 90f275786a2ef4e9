package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's entry point GoogleSignIn (play-services-auth; Play services cannot
 * run here). The Google account on this device, and whether it has signed in to the app, come from
 * PlayGamesStandIn, which a run fills.
 */
public final class GoogleSignIn {

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED: the user left the sign-in screen. */
    static final int SIGN_IN_CANCELLED = 12501;

    /** The options of the last sign-in intent, for an answer that does not carry them. */
    @Nullable
    private static GoogleSignInOptions pendingOptions;

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The account last signed in to the app, or null when none is (never signed in, or signed out).
     */
    @Nullable
    public static GoogleSignInAccount getLastSignedInAccount(@NonNull Context context) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return null;
        }
        final GoogleSignInAccount account = PlayGamesStandIn.getSignedInAccount();
        if (account != null) {
            return account;
        }
        // Signed in during an earlier session (PlayGamesStandIn.setSignedInAccount): the stored
        // account carries everything.
        final PlayGamesStandIn.Account deviceAccount = PlayGamesStandIn.getAccount();
        return new GoogleSignInAccount(deviceAccount.getId(), deviceAccount.getIdToken(), deviceAccount.getServerAuthCode());
    }

    /**
     * The sign-in screen's answer, as an already completed task: the device's account signed in with
     * what the options asked for, or, with no account on the device (the user backs out), a failure
     * with ApiException SIGN_IN_CANCELLED (12501).
     */
    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        // Here the intent only supplies options, and a null intent falls back to the last or
        // default options and can still succeed; the real method takes the outcome from the intent
        // and fails a null one.
        GoogleSignInOptions options = data != null ? GoogleSignInOptions.readFrom(data.getExtras()) : null;
        if (options == null) {
            options = pendingOptions != null ? pendingOptions : GoogleSignInOptions.DEFAULT_SIGN_IN;
        }
        final PlayGamesStandIn.Account deviceAccount = PlayGamesStandIn.getAccount();
        if (deviceAccount == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        final GoogleSignInAccount account = accountFor(deviceAccount, options);
        PlayGamesStandIn.recordSignIn(account, options.getScopeUris());
        return Tasks.forResult(account);
    }

    static void setPendingOptions(@NonNull GoogleSignInOptions options) {
        pendingOptions = options;
    }

    /** The device's account as the app sees it after signing in with the options. */
    @NonNull
    static GoogleSignInAccount accountFor(@NonNull PlayGamesStandIn.Account deviceAccount, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInAccount(
                options.isIdRequested() ? deviceAccount.getId() : null,
                options.isIdTokenRequested() ? deviceAccount.getIdToken() : null,
                options.isServerAuthCodeRequested() ? deviceAccount.getServerAuthCode() : null);
    }
}
