package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for ONE store's sign-in client: the account is signed in to the ONE store app on this
 * device, so the sign-in flow succeeds without showing anything. The answer arrives on the main
 * looper, where the real library calls back asynchronously.
 */
public class GaaSignInClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, final OnAuthListener listener) {
        mainHandler.post(() -> listener.onResponse(new SignInResult(true)));
    }
}
