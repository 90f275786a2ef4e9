/*
 * Sends the choice to whichever Vungle generation is present: the newer privacy settings class if
 * it loads, otherwise the older Vungle class with its Consent enum. The same check decides both
 * which class getLibraryName reports for the presence probe and which call setCCPAStatus makes.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Vungle, through reflection. Version 7 and later: VunglePrivacySettings.setCCPAStatus(boolean),
 * true when the user allows the sale; earlier versions: Vungle.updateCCPAStatus with the enum
 * Vungle.Consent OPTED_IN or OPTED_OUT.
 */
class VunglePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";
    /**
     * The $ form is the binary name of the nested enum, which Class.forName needs.
     */
    private static final String CONSENT_ENUM = LIBRARY_CLASS + "$Consent";
    private static final String PRIVACY_SETTINGS_CLASS = "com.vungle.ads.VunglePrivacySettings";

    VunglePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            setCCPAStatus(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setCCPAStatus(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setCCPAStatus(boolean optedIn) throws ClassNotFoundException {
        // Checked on every call, so the route follows the classes that are actually loadable at
        // that moment.
        if (isNewLibrary()) {
            Class<?>[] parameterTypes = {boolean.class};
            MRGSReflection.invokeStaticMethod(PRIVACY_SETTINGS_CLASS, "setCCPAStatus", parameterTypes, optedIn);
            return;
        }
        // Raw types let Enum.valueOf take a class known only at run time. An unknown constant name
        // would throw IllegalArgumentException, which the callers catch and log.
        final Class consentType = Class.forName(CONSENT_ENUM);
        // Example: preventShareData passes false and reaches updateCCPAStatus(OPTED_OUT).
        final Object consent = Enum.valueOf(consentType, optedIn ? "OPTED_IN" : "OPTED_OUT");
        Class<?>[] parameterTypes = {consentType};
        MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "updateCCPAStatus", parameterTypes, consent);
    }

    private static boolean isNewLibrary() {
        return MRGSReflection.isClassExists(PRIVACY_SETTINGS_CLASS);
    }

    /**
     * The class of whichever version is in the application.
     */
    @Override
    String getLibraryName() {
        // When neither generation is present this names the old class, so isLibraryExists returns
        // false.
        return isNewLibrary() ? PRIVACY_SETTINGS_CLASS : LIBRARY_CLASS;
    }
}
