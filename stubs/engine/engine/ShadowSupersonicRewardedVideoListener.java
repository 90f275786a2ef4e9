package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: receives the rewarded video's end (watched or not) and show errors. */
@Implements(className = "com.my.juggernautwars.SupersonicRewardedVideoListener")
public class ShadowSupersonicRewardedVideoListener {

    @Implementation
    protected static void onVideoAdEnded(boolean isVideoWatched) {
        NativeArgs.record("onVideoAdEnded", isVideoWatched);
    }

    @Implementation
    protected static void onVideoAdError(int errorCode, String description) {
        NativeArgs.record("onVideoAdError", errorCode, description);
    }
}
