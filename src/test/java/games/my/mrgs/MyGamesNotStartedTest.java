/*
 * Starts the SDK with module settings "{}", so there is no MyGames block. It then checks that the
 * social bridge's MyGames calls have no effect: login shows no login fragment and reports no
 * success, the user stays logged out, and getAuthInfo answers with an empty token.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.my.mcsocial.MCSocialCpp;
import com.my.mcsocial.MRGSAuthInfo;

import engine.NativeCalls;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social bridge's MyGames calls when the app's settings have no "MyGames" block: the module never starts MyGames. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesNotStartedTest {
    private static final int MY_GAMES = MRGSAuthenticationNetwork.MY_GAMES.getValue();

    @BeforeClass
    public static void settings() {
        // @BeforeClass runs before setUp, so the empty settings are in place when SdkRun.start
        // runs.
        System.setProperty("mrgs.moduleSettings", "{}");
    }

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
    }

    @Test
    public void callsBeforeTheModuleStartedShowNothingAndAreLoggedOut() throws Exception {
        MCSocialCpp.login(MY_GAMES);
        SdkRun.idle();
        assertNull(MRGService.getInstance().getCurrentActivity().getFragmentManager().findFragmentByTag("MRGSMyGames"));
        assertEquals("[]", NativeCalls.named("onLoginSuccess").toString());
        assertFalse(MCSocialCpp.isLoggedIn(MY_GAMES));
        MCSocialCpp.logout(MY_GAMES);
        assertFalse(MCSocialCpp.isLoggedIn(MY_GAMES));

        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        // getAuthInfo runs on its own daemon thread, and the join waits at most 2 s. A call that
        // never returns then fails the assertion with "no answer" instead of hanging the test, and
        // the daemon flag keeps a stuck thread from holding the JVM open.
        Thread engine = new Thread(() -> info[0] = MCSocialCpp.getAuthInfo(MY_GAMES));
        engine.setDaemon(true);
        engine.start();
        engine.join(2000);
        assertEquals("", info[0] == null ? "no answer" : info[0].accessToken);
    }
}
