/*
 * As in the social bridge's shadow, each result is recorded in NativeCalls and passed to no native
 * code.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: receives the Facebook game requests' results (gift sent, requests checked, request deleted). */
@Implements(className = "com.my.mcsocial.MCSocialFacebookHelper")
public class ShadowMCSocialFacebookHelper {

    @Implementation
    protected static void onGiftRequestSuccess(String requestId) {
        NativeArgs.record("onGiftRequestSuccess", requestId);
    }

    @Implementation
    protected static void onGiftRequestError(String errorString) {
        NativeArgs.record("onGiftRequestError", errorString);
    }

    @Implementation
    protected static void onCheckRequestsSuccess(String requestIds) {
        NativeArgs.record("onCheckRequestsSuccess", requestIds);
    }

    @Implementation
    protected static void onCheckRequestsError(String errorString) {
        NativeArgs.record("onCheckRequestsError", errorString);
    }

    @Implementation
    protected static void onDeleteRequestSuccess(String requestId) {
        NativeArgs.record("onDeleteRequestSuccess", requestId);
    }

    @Implementation
    protected static void onDeleteRequestError(String errorString) {
        NativeArgs.record("onDeleteRequestError", errorString);
    }
}
