/*
 * Builds a Unity Ads metadata object for the activity, sets the consent key to a boolean and
 * commits it, all by reflection. Each call creates a new metadata object.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Unity Ads, through reflection: a MetaData(context) with "privacy.consent" set to whether the
 * user allows the sale of their data, then committed.
 */
class UnityAdsPrivacy extends BasePrivacy {

    /**
     * Presence is probed with the main ads class, while the work is done on the metadata class.
     */
    private static final String LIBRARY_CLASS = "com.unity3d.ads.UnityAds";
    private static final String META_DATA_CLASS = "com.unity3d.ads.metadata.MetaData";
    private static final String PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            setConsent(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setConsent(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setConsent(boolean consent) throws Exception {
        Class<?>[] parameterTypes = {Context.class};
        // The result of getOriginalInstance is the receiver for the calls below, which are looked
        // up on the metadata class.
        Object metaData = MRGSReflection.createInstance(META_DATA_CLASS, parameterTypes, activity).getOriginalInstance();
        Class<?> type = Class.forName(META_DATA_CLASS);
        // set is declared with an Object value, so the boolean goes in boxed. The key is set
        // before commit, so the committed metadata carries it.
        type.getMethod("set", String.class, Object.class).invoke(metaData, PRIVACY_CONSENT, consent);
        type.getMethod("commit").invoke(metaData);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
