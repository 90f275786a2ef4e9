package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.games.PlayGamesStandIn;
import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A returning Google player (signed in to the app in an earlier session) through the social bridge. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInSessionTest {
    private static final int GOOGLE_GAMES = MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue();

    @Before
    public void setUp() throws Exception {
        System.setProperty("mrgs.moduleSettings", "{\"GoogleGames\": {\"clientId\": \"gg-client\", \"enable\": true}}");
        PlayGamesStandIn.reset();
        PlayGamesStandIn.setSignedInAccount("g-200", "Bob", "id-token-200", "code-200");
        SdkRun.start();
        // Clears calls made during start so each test sees only its own.
        NativeCalls.calls.clear();
    }

    @Test
    public void returningPlayerSignsInSilently() throws Exception {
        MCSocialCpp.login(GOOGLE_GAMES);

        // Login succeeds without any activity being driven. The SDK then reports a socialLogin
        // action and a socialUserInfo action that carries the player id.
        assertEquals(List.of("onLoginSuccess[4]"), SdkRun.await(() -> NativeCalls.named("onLoginSuccess").isEmpty() ? null : NativeCalls.named("onLoginSuccess")));
        assertEquals("google_games", SdkRun.awaitActions("socialLogin", 1).get(0).json().getString("social"));
        assertEquals("g-200", SdkRun.awaitActions("socialUserInfo", 1).get(0).json().getJSONObject("info").getString("userId"));
    }

    @Test
    public void authInfoCarriesTheIdToken() throws Exception {
        MCSocialCpp.getGamesAuthInfoAsync();

        // The id token is passed as accessToken, with an empty tokenSecret and an expirationDate
        // of 0.
        assertEquals(List.of("onGetAuthInfoCallback[MRGSAuthInfo{accessToken='id-token-200', tokenSecret='', expirationDate=0}, 4]"),
                SdkRun.await(() -> NativeCalls.named("onGetAuthInfoCallback").isEmpty() ? null : NativeCalls.named("onGetAuthInfoCallback")));
    }
}
