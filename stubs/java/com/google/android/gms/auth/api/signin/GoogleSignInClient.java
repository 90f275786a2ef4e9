package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient: silent sign-in, the sign-in screen's intent and
 * sign-out, answered from PlayGamesStandIn. Tasks complete on the main looper.
 */
public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * Succeeds with the account when the device's account has already signed in to the app with
     * every scope these options ask for; otherwise fails with ApiException SIGN_IN_REQUIRED (4), and
     * the sign-in screen is needed.
     */
    @NonNull
    public Task<GoogleSignInAccount> silentSignIn() {
        final PlayGamesStandIn.Account deviceAccount = PlayGamesStandIn.getAccount();
        if (deviceAccount != null && PlayGamesStandIn.hasGranted(options.getScopeUris())) {
            final GoogleSignInAccount account = GoogleSignIn.accountFor(deviceAccount, options);
            PlayGamesStandIn.recordSignIn(account, options.getScopeUris());
            return completeOnMainLooper(account, null);
        }
        return completeOnMainLooper(null,
                new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
    }

    /**
     * The sign-in screen (SignInHubActivity) for these options; its answer goes to
     * GoogleSignIn.getSignedInAccountFromIntent.
     */
    @NonNull
    public Intent getSignInIntent() {
        GoogleSignIn.setPendingOptions(options);
        final Bundle extras = new Bundle();
        options.writeTo(extras);
        final Intent intent = new Intent(activity, SignInHubActivity.class);
        intent.setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.putExtras(extras);
        return intent;
    }

    /** The app is signed out: silent sign-in needs the sign-in screen again. */
    @NonNull
    public Task<Void> signOut() {
        // Only signs out; the real client also offers revokeAccess to drop granted scopes, which
        // this stub lacks.
        PlayGamesStandIn.recordSignOut();
        return completeOnMainLooper(null, null);
    }

    private static <T> Task<T> completeOnMainLooper(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
