/*
 * Passes the CCPA choice to Tappx by setting a US privacy string on the privacy manager obtained
 * for the activity. It uses the same two values the mediator stores in shared preferences. Errors
 * are caught and logged, with the boolean telling allow from prevent.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.tappx.sdk.android.Tappx;

public class TappxPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tappx.sdk.android.Tappx";

    TappxPrivacy(Activity mActivity) {
        super(mActivity);
    }

    @Override
    public void allowShareData() {
        try {
            Tappx.getPrivacyManager(activity).setUSPrivacy("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tappx.getPrivacyManager(activity).setUSPrivacy("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
