/*
 * Checks the social bridge's handling of Facebook app requests against the test Graph server.
 * Listing fails until the player logs in, then includes the request added for account 1001.
 * Deleting it succeeds once and fails the second time. Results are read from the native callbacks
 * the bridge makes, which NativeCalls records.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.my.mcsocial.MCSocialFacebookHelper;

import engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import server.StandInServer;

/** The Facebook app requests the player received, listed and deleted through the social bridge. */
@RunWith(RobolectricTestRunner.class)
public class FacebookGameRequestsTest {

    @Test
    public void receivedRequestsNeedLoginAreListedAndDeletedOnce() throws Exception {
        FacebookRun.start();
        SdkRun.server.registerFacebookAccount("fb-token-ann", "1001", "Ann Lee", null, "2002");
        SdkRun.server.registerFacebookAccount("fb-token-bob", "2002", "Bob Stone", null);
        String gift = SdkRun.server.addFacebookGameRequest(FacebookRun.FB_APP_ID, "2002", "1001", "Take 100 gold");

        MCSocialFacebookHelper.checkRequests();
        // Checked before any login, so the bridge refuses instead of querying the server.
        String notLoggedIn = FacebookRun.awaitNative("onCheckRequestsError");
        assertTrue(notLoggedIn, notLoggedIn.contains("not logged in"));

        FacebookRun.login("fb-token-ann");
        MCSocialFacebookHelper.checkRequests();
        String listed = FacebookRun.awaitNative("onCheckRequestsSuccess");
        assertTrue(listed, listed.contains(gift));

        // private: the engine calls it through JNI, which ignores access
        Method delete = MCSocialFacebookHelper.class.getDeclaredMethod("deleteRequestWithId", String.class);
        // Needed because the method is private; reflection plays the engine's JNI call.
        delete.setAccessible(true);
        delete.invoke(null, gift);
        assertEquals("onDeleteRequestSuccess[" + gift + "]", FacebookRun.awaitNative("onDeleteRequestSuccess"));
        assertTrue(SdkRun.server.facebookGameRequests("1001").isEmpty());
        // The delete reaches the Graph path of the request id and carries method=delete among its
        // parameters.
        StandInServer.Request sent = SdkRun.server.requests.stream()
                .filter(request -> request.path.equals("/v11.0/" + gift)).findFirst().get();
        assertEquals("delete", sent.params.get("method"));

        // A second delete of the same id ends in the generic error. The success count below stays
        // at one, so the first success was not reported again.
        delete.invoke(null, gift);
        assertEquals("onDeleteRequestError[Incorrect response]", FacebookRun.awaitNative("onDeleteRequestError"));
        assertEquals(1, NativeCalls.named("onDeleteRequestSuccess").size());
    }
}
