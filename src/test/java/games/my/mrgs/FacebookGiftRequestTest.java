/*
 * Sends a gift through the social bridge and plays the dialog's browser side. The custom tab
 * opened for the request dialog must carry the app id and the game's title and message. Answering
 * it with friend 2002 picked delivers one request from 1001 to 2002 with that message. The success
 * callback reports a count of 1, and a socialInvite action with the same count reaches the server.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.my.mcsocial.MCSocialFacebookHelper;

import games.my.mrgs.authentication.facebook.internal.mobile.ui.FacebookCustomTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import server.StandInServer;

/** A gift (Facebook app request) the engine sends through the social bridge; the dialog runs in a custom tab. */
@RunWith(RobolectricTestRunner.class)
public class FacebookGiftRequestTest {

    @Test
    public void giftGoesToThePickedFriendWithTheGamesTexts() throws Exception {
        FacebookRun.start();
        SdkRun.server.registerFacebookAccount("fb-token-ann", "1001", "Ann Lee", null, "2002", "3003");
        SdkRun.server.registerFacebookAccount("fb-token-bob", "2002", "Bob Stone", null);
        SdkRun.server.registerFacebookAccount("fb-token-cid", "3003", "Cid Moss", null);
        SdkRun.server.signInFacebook("fb-token-ann");
        // Preset so that browsing the dialog picks only 2002 among the signed-in account's
        // friends.
        SdkRun.server.pickFacebookFriends("2002");

        MCSocialFacebookHelper.sendGiftRequest("gold-100", "send", "2002", "Free gold", "Take 100 gold");
        ActivityController<FacebookCustomTabActivity> dialog = FacebookRun.openedDialog();
        Uri url = Uri.parse(FacebookRun.dialogUrl(dialog));
        assertEquals(FacebookRun.FB_APP_ID, url.getQueryParameter("app_id"));
        assertEquals("Take 100 gold", url.getQueryParameter("message"));
        assertEquals("Free gold", url.getQueryParameter("title"));

        // Browses the dialog on the server and delivers its final app-scheme redirect to the
        // custom tab, which is how the SDK learns the result.
        String redirect = FacebookRun.answer(dialog, url.toString());
        assertTrue(redirect, redirect.startsWith(FacebookRun.REDIRECT + "?request="));
        assertEquals("onGiftRequestSuccess[1]", FacebookRun.awaitNative("onGiftRequestSuccess"));
        List<StandInServer.GameRequest> received = SdkRun.server.facebookGameRequests("2002");
        assertEquals(1, received.size());
        assertEquals("1001", received.get(0).fromUserId);
        assertEquals("Take 100 gold", received.get(0).message);
        // The server's invite action counts the same single recipient as the native callback.
        assertEquals(1, SdkRun.awaitActions("socialInvite", 1).get(0).json().getInt("count"));
    }
}
