package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.PlayGamesStandIn;
import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import games.my.mrgs.authentication.internal.ResultReceiverActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Google sign-in through the social bridge on the sign-in screen, then sign-out. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private static final int GOOGLE_GAMES = MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue();

    @Test
    public void signInOnScreenLogsInUntilLogout() throws Exception {
        System.setProperty("mrgs.moduleSettings", "{\"GoogleGames\": {\"clientId\": \"gg-client\", \"enable\": true}}");
        PlayGamesStandIn.reset();
        // Unlike setSignedInAccount in the other tests, this account is signed in only after the
        // screen below returns.
        PlayGamesStandIn.setAccount("g-100", "Ann", "id-token-100", "code-100");
        SdkRun.start();
        NativeCalls.calls.clear();

        MCSocialCpp.gamesLogin(GOOGLE_GAMES, false);
        // Lets the SDK start the proxy activity before the test reads it from the main activity.
        SdkRun.idle();

        Intent proxyIntent = shadowOf(SdkRun.activity).getNextStartedActivity();
        ActivityController<ResultReceiverActivity> proxyRun = Robolectric.buildActivity(ResultReceiverActivity.class, proxyIntent).setup();
        Activity proxy = proxyRun.get();
        ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
        // The screen covers the proxy, which comes back to the front before the screen's result.
        proxyRun.pause().stop().restart().resume();
        ShadowActivity.IntentForResult again = shadowOf(proxy).getNextStartedActivityForResult();
        // If the proxy started the screen again when it resumed, a second request with the same
        // code would appear here and the user would see the screen twice.
        assertFalse("the screen is started once", again != null && again.requestCode == screen.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, screen.intent).setup().get();
        shadowOf(proxy).receiveResult(screen.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        assertEquals(List.of("onLoginSuccess[4]"), SdkRun.await(() -> NativeCalls.named("onLoginSuccess").isEmpty() ? null : NativeCalls.named("onLoginSuccess")));
        assertTrue(NativeCalls.named("onLoginError").isEmpty());
        assertTrue(PlayGamesStandIn.isSignedIn());
        JSONObject info = SdkRun.awaitActions("socialUserInfo", 1).get(0).json().getJSONObject("info");
        assertEquals("g-100", info.getString("userId"));
        // The id token is what the SDK sends as the user's accessToken.
        assertEquals("id-token-100", info.getString("accessToken"));

        // Records onIsGooglePlayLoggedInCallback[true], which is checked together with the later
        // false at the end.
        MCSocialCpp.checkIsGoogleGamesLoggedIn();
        assertTrue(MCSocialCpp.isLoggedIn(GOOGLE_GAMES));

        MCSocialCpp.logout(GOOGLE_GAMES);
        SdkRun.idle();
        assertFalse(PlayGamesStandIn.isSignedIn());
        assertFalse(MCSocialCpp.isLoggedIn(GOOGLE_GAMES));
        MCSocialCpp.checkIsGoogleGamesLoggedIn();
        assertEquals(List.of("onIsGooglePlayLoggedInCallback[true]", "onIsGooglePlayLoggedInCallback[false]"),
                NativeCalls.named("onIsGooglePlayLoggedInCallback"));
    }
}
