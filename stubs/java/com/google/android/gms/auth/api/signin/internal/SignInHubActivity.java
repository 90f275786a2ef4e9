/*
 * Returns the request's extras as data instead of the library's signed-in account result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.PlayGamesStandIn;

/**
 * Stand-in for Google Sign-In's SignInHubActivity, the sign-in screen GoogleSignInClient's intent
 * opens. It shows nothing: with a Google account on the device (PlayGamesStandIn) the user signs in
 * (RESULT_OK, the request's extras as data), without one the user backs out (RESULT_CANCELED).
 */
public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PlayGamesStandIn.getAccount() != null) {
            final Intent data = new Intent();
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                data.putExtras(extras);
            }
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
