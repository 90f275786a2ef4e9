package engine;

import com.my.juggernautwars.PopupNotificationActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Engine stand-in: receives the quick reply. */
@Implements(PopupNotificationActivity.class)
public class ShadowPopupNotificationActivity extends ShadowActivity {

    @Implementation
    protected static void onQuickReply(String text, String params) {
        NativeCalls.record("onQuickReply", text, params);
    }
}
