/*
 * Checks that backing out of the Google sign-in screen ends as a login error. No account is
 * seeded, so the silent attempt fails and the SDK opens ResultReceiverActivity, which starts
 * SignInHubActivity for a result. The test builds both activities by hand and passes the hub's
 * result back to the proxy the way Android would.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.PlayGamesStandIn;
import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import games.my.mrgs.authentication.internal.ResultReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Google sign-in through the social bridge when the user backs out of the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInCancelTest {
    private static final int GOOGLE_GAMES = MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue();

    @Test
    public void cancelledSignInScreenReportsLoginError() throws Exception {
        System.setProperty("mrgs.moduleSettings", "{\"GoogleGames\": {\"clientId\": \"gg-client\", \"enable\": true}}");
        PlayGamesStandIn.reset();
        SdkRun.start();
        // Drops calls recorded during start so the error and success checks see only this login.
        NativeCalls.calls.clear();

        MCSocialCpp.login(GOOGLE_GAMES);
        SdkRun.idle();

        // Silent sign-in fails without an account: the sign-in screen follows through the proxy.
        Intent proxyIntent = shadowOf(SdkRun.activity).getNextStartedActivity();
        assertEquals(ResultReceiverActivity.class.getName(), proxyIntent.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(ResultReceiverActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), screen.intent.getComponent().getClassName());
        // The hub has no account to pick, and its result code and intent are handed on untouched,
        // acting as the user backing out.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, screen.intent).setup().get();
        shadowOf(proxy).receiveResult(screen.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        List<String> errors = SdkRun.await(() -> NativeCalls.named("onLoginError").isEmpty() ? null : NativeCalls.named("onLoginError"));
        assertEquals(1, errors.size());
        // The error carries the network number 4 both as its first argument and as the exception's
        // socialId.
        assertTrue(errors.get(0), errors.get(0).startsWith("onLoginError[4, MCSocialException{socialId=4"));
        assertTrue(NativeCalls.named("onLoginSuccess").isEmpty());

        MCSocialCpp.checkIsGoogleGamesLoggedIn();
        // Asserted without waiting, so the logged-in check must answer before
        // checkIsGoogleGamesLoggedIn returns.
        assertEquals(List.of("onIsGooglePlayLoggedInCallback[false]"), NativeCalls.named("onIsGooglePlayLoggedInCallback"));
    }
}
