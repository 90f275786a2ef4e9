/*
 * Logs in to Facebook through the social bridge twice. First the dialog is answered with the
 * user_denied error redirect, which must surface as a login error with code 3 and leave the player
 * logged out. Then the dialog of a signed-in account returns a token: the player is logged in, the
 * custom tab finishes and a socialLogin action is sent. Logout then clears the login.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import games.my.mrgs.authentication.facebook.internal.mobile.ui.FacebookCustomTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Facebook sign-in through the engine's social bridge; the dialog runs in a custom tab. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private static final int FACEBOOK = MRGSAuthenticationNetwork.FACEBOOK.getValue();

    @Test
    public void cancelledDialogIsAnErrorThenSignInLogsInUntilLogout() throws Exception {
        FacebookRun.start();
        SdkRun.server.registerFacebookAccount("fb-token-ann", "1001", "Ann Lee", FacebookRun.png());

        MCSocialCpp.login(FACEBOOK);
        // The error redirect is delivered directly without browsing the dialog, as a browser would
        // hand back a refusal.
        FacebookRun.redirect(FacebookRun.openedDialog(), FacebookRun.REDIRECT
                + "?error=access_denied&error_code=200&error_reason=user_denied#_=_");
        assertEquals("onLoginError[1, MCSocialException{socialId=1, code=3, description=User canceled., name=LoginCallback}]",
                FacebookRun.awaitNative("onLoginError"));
        assertFalse(MCSocialCpp.isLoggedIn(FACEBOOK));

        // Signing the token in on the server makes the next browse of the dialog end in a redirect
        // carrying that token.
        SdkRun.server.signInFacebook("fb-token-ann");
        MCSocialCpp.login(FACEBOOK);
        ActivityController<FacebookCustomTabActivity> dialog = FacebookRun.openedDialog();
        String redirect = FacebookRun.answer(dialog, FacebookRun.dialogUrl(dialog));
        assertTrue(redirect, redirect.startsWith(FacebookRun.REDIRECT + "#access_token=fb-token-ann"));
        assertEquals("onLoginSuccess[1]", FacebookRun.awaitNative("onLoginSuccess"));
        assertTrue(dialog.get().isFinishing());
        assertTrue(MCSocialCpp.isLoggedIn(FACEBOOK));
        assertEquals("facebook", SdkRun.awaitActions("socialLogin", 1).get(0).json().getString("social"));
        // Still one error: the successful login reported no second one.
        assertEquals(1, NativeCalls.named("onLoginError").size());

        MCSocialCpp.logout(FACEBOOK);
        assertFalse(MCSocialCpp.isLoggedIn(FACEBOOK));
    }
}
