package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import com.my.mcsocial.MCSocialCpp;
import com.my.mcsocial.MRGSAuthInfo;

import engine.NativeCalls;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.internal.MRGSDefine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * MyGames sign-in as the engine drives it through the social bridge MCSocialCpp (network 2,
 * AMAZON 3 shares its backend). Without a browser offering custom tabs the SDK shows its login
 * page in a web view (MyGamesLoginFragment); the test does the page's part with server.browse.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesSignInTest {
    private static final int MY_GAMES = MRGSAuthenticationNetwork.MY_GAMES.getValue();
    private static final int AMAZON = MRGSAuthenticationNetwork.AMAZON.getValue();

    @BeforeClass
    public static void settings() {
        // No "host": the default account.my.games pages, which browse() stands in for.
        System.setProperty("mrgs.moduleSettings", "{\"MyGames\": {\"clientId\": \"mg-client\", \"enable\": true}}");
    }

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
        // Must come before any SDK request, since those requests check for internet capability.
        online();
        // Signing in with "code-7" yields user id 7007 and nickname Hero, the values the
        // assertions below expect.
        SdkRun.server.registerMyGamesAccount("code-7", "7007", "Hero", "hero@example.com", null);
        // Tokens last 3600 s unless a test sets another lifetime before signIn.
        SdkRun.server.setMyGamesTokenLifetime(3600);
        // Clears a session and recorded calls left by an earlier test in the same environment.
        MCSocialCpp.logout(MY_GAMES);
        NativeCalls.calls.clear();
    }

    @Test
    public void loginThroughTheMyGamesPageThenLogout() throws Exception {
        signIn();
        // Recorded as the callback name with its arguments; 2 is the MY_GAMES network id.
        assertEquals("[onLoginSuccess[2]]", NativeCalls.named("onLoginSuccess").toString());
        assertTrue(MCSocialCpp.isLoggedIn(MY_GAMES));

        MCSocialCpp.logout(MY_GAMES);
        assertFalse(MCSocialCpp.isLoggedIn(MY_GAMES));
    }

    @Test
    public void cancelOnTheLoginPageGivesLoginError() throws Exception {
        MCSocialCpp.login(MY_GAMES);
        SdkRun.idle();
        // Pressing back on the login dialog is the user's cancel, which is reported as error code
        // 3.
        loginPage().getDialog().onBackPressed();

        // nonEmpty returns null for an empty list, so await keeps waiting until an error is
        // recorded and then returns it.
        List<String> errors = SdkRun.await(() -> nonEmpty(NativeCalls.named("onLoginError")));
        assertTrue(errors.toString(), errors.get(0).contains("code=3,"));
        assertTrue(NativeCalls.named("onLoginSuccess").isEmpty());
        assertFalse(MCSocialCpp.isLoggedIn(MY_GAMES));
    }

    @Test
    public void authInfoHasTheTokenWhileLoggedInAndIsEmptyAfter() throws Exception {
        signIn();
        MRGSAuthInfo info = authInfo(MY_GAMES);
        assertTrue(info.accessToken, info.accessToken.startsWith("mygames-access-7007-"));
        // tokenSecret carries the refresh token.
        assertTrue(info.tokenSecret, info.tokenSecret.startsWith("mygames-refresh-7007-"));
        // The expiry is now plus the 3600 s lifetime, within a 60 s margin for the time between
        // issue and check.
        assertTrue(Math.abs(info.expirationDate - (MRGS.timeUnix() + 3600)) < 60);

        MCSocialCpp.logout(MY_GAMES);
        info = authInfo(MY_GAMES);
        assertEquals("", info.accessToken);
        // After logout, auth info has an empty token and an expiry of 0 rather than stale values.
        assertEquals(0, info.expirationDate);
    }

    @Test
    public void currentUserIsTheSignedInAccount() throws Exception {
        signIn();
        MCSocialCpp.getCurrentUser(MY_GAMES);
        String user = SdkRun.await(() -> nonEmpty(NativeCalls.named("onCurrentUserSuccess"))).get(0);
        assertTrue(user, user.startsWith("onCurrentUserSuccess[2, MRGSUser{userId='7007', nickName='Hero'"));
    }

    @Test
    public void tokenIsSavedAndRefreshedWithinFiveMinutesOfExpiry() throws Exception {
        // 120 s is less than five minutes, so the token is already near expiry when getAuthInfo
        // runs and is refreshed then.
        SdkRun.server.setMyGamesTokenLifetime(120);
        signIn();
        MRGSAccessToken stored = storedToken();
        String issued = stored.getAccessToken();
        assertTrue(issued, issued.startsWith("mygames-access-7007-"));
        // Exactly one auth request used the first access token: the request that fetched the user
        // after sign-in.
        assertEquals(1, mygamesAuth("access_token=" + issued).size()); // the user was fetched with it

        MRGSAuthInfo refreshed = authInfo(MY_GAMES);
        assertNotEquals(issued, refreshed.accessToken);
        assertTrue(refreshed.accessToken, refreshed.accessToken.startsWith("mygames-access-7007-"));
        // The refreshed token replaces the stored one.
        assertEquals(refreshed.accessToken, storedToken().getAccessToken());
        // Exactly one refresh request was made, and it used the refresh token stored at sign-in.
        assertEquals(1, mygamesAuth("refresh_token=" + stored.getTokenSecret()).size());
    }

    @Test
    public void networkIdsMapAmazonToMyGamesAndRejectUnknownOnes() throws Exception {
        signIn();
        // AMAZON answers from the same MyGames session, and its callbacks carry network id 3.
        assertTrue(MCSocialCpp.isLoggedIn(AMAZON));
        MCSocialCpp.getCurrentUser(AMAZON);
        String user = SdkRun.await(() -> nonEmpty(NativeCalls.named("onCurrentUserSuccess"))).get(0);
        assertTrue(user, user.startsWith("onCurrentUserSuccess[3, MRGSUser{userId='7007'"));

        NativeCalls.calls.clear();
        // An unknown network id records no native call at all, while isLoggedIn throws for it.
        MCSocialCpp.login(9);
        SdkRun.idle();
        assertEquals("[]", NativeCalls.calls.toString());
        assertThrows(IllegalArgumentException.class, () -> MCSocialCpp.isLoggedIn(9));
    }

    @Test
    public void anExpiredTokenTheServerNoLongerRefreshesEndsTheSession() throws Exception {
        // 2 s lifetime, so the test can wait past expiry; after that the server ends the session,
        // so a refresh fails.
        SdkRun.server.setMyGamesTokenLifetime(2);
        signIn();
        long expiration = storedToken().getExpirationDate();
        SdkRun.await(() -> MRGS.timeUnix() > expiration);
        SdkRun.server.endMyGamesSession("code-7");

        assertEquals("", authInfo(MY_GAMES).accessToken);
        assertFalse(MCSocialCpp.isLoggedIn(MY_GAMES));
        // A failed refresh also deletes the stored token, not only the session in memory.
        assertNull(storedToken());
        MCSocialCpp.getCurrentUser(MY_GAMES);
        String error = SdkRun.await(() -> nonEmpty(NativeCalls.named("onCurrentUserError"))).get(0);
        // Without a session, fetching the current user fails with code 5.
        assertTrue(error, error.contains("code=5,"));
    }

    /** A device on Wi-Fi: Robolectric's network has no internet capability, and the SDK's requests check it. */
    private static void online() {
        ConnectivityManager manager = MRGService.getAppContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network both internet capability and Wi-Fi transport.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** login(2), then the page's part: the account signs in, and the page's last redirect goes to the web view's client. */
    private static void signIn() throws Exception {
        SdkRun.server.signInMyGames("code-7");
        MCSocialCpp.login(MY_GAMES);
        SdkRun.idle();
        WebView webView = loginPage().getDialog().findViewById(games.my.mrgs.authentication.R.id.webview);
        // browse follows the login page and its redirects from the URL the web view loaded, and
        // returns each URL visited; the last one is the redirect back to the app.
        List<String> visited = SdkRun.server.browse(shadowOf(webView).getLastLoadedUrl());
        // true means the client takes over the redirect instead of loading it, which completes the
        // login.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, visited.get(visited.size() - 1)));
        SdkRun.await(() -> nonEmpty(NativeCalls.named("onLoginSuccess")));
        SdkRun.server.signInMyGames(null);
    }

    private static DialogFragment loginPage() {
        // The login dialog is found by the "MRGSMyGames" tag in the current activity's fragment
        // manager; the result is null when it is not shown.
        return (DialogFragment) MRGService.getInstance().getCurrentActivity().getFragmentManager().findFragmentByTag("MRGSMyGames");
    }

    /** As the engine calls it: from its own thread, which waits while the SDK answers on the main thread. */
    private static MRGSAuthInfo authInfo(int network) throws InterruptedException {
        // A one-element array carries the result out of the lambda.
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        Thread engine = new Thread(() -> info[0] = MCSocialCpp.getAuthInfo(network));
        engine.start();
        // Waits through SdkRun.await instead of Thread.join, because the answer comes from the
        // main thread that the test itself drives.
        SdkRun.await(() -> !engine.isAlive());
        return info[0];
    }

    private static MRGSAccessToken storedToken() {
        // Reads the same storage the SDK writes under "mygames"; the result is null when no token
        // is stored, which the expired-session test expects.
        return AccessTokenStorage.createMyGamesStorage(MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS))
                .readToken("mygames");
    }

    private static List<StandInServer.Request> mygamesAuth(String param) {
        List<StandInServer.Request> found = new ArrayList<>();
        // Held while iterating, because the server may append requests from its own threads during
        // the loop.
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                // Keeps requests to the MyGames auth path whose query contains the given
                // parameter, such as "refresh_token=" plus a token.
                if (request.path.equals("/pub/mygamesauth.php") && request.query.contains(param)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static <T> List<T> nonEmpty(List<T> list) {
        // Returns null for an empty list, so SdkRun.await treats it as not ready yet.
        return list.isEmpty() ? null : list;
    }
}
