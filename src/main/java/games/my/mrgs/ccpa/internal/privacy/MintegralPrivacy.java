/*
 * Reaches Mintegral's SDK object through a static factory method and then sets its do-not-track
 * status by reflection.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Mintegral, through reflection: MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(boolean),
 * true to opt out.
 */
class MintegralPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.mbridge.msdk.out.MBridgeSDKFactory";

    MintegralPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Allowing the sale clears the do-not-track status.
            setDoNotTrack(false);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setDoNotTrack(true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    /**
     * The setter is looked up on the factory's declared return type, the library's public SDK
     * type, rather than on the instance's (possibly hidden) class.
     */
    private void setDoNotTrack(boolean doNotTrack) throws Exception {
        // getMethod finds only public methods; the factory method is static, so it is invoked with
        // a null receiver.
        Method factory = Class.forName(LIBRARY_CLASS).getMethod("getMBridgeSDK");
        Object sdk = factory.invoke(null);
        // Example: preventShareData ends here with setDoNotTrackStatus(true) called on the object
        // the factory returned.
        factory.getReturnType().getMethod("setDoNotTrackStatus", boolean.class).invoke(sdk, doNotTrack);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
