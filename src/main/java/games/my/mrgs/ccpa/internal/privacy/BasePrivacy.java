/*
 * Gives each library handler the activity, a presence check and uniform log lines. Subclasses name
 * the class to probe, catch every Throwable and report through the two log helpers here.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

/**
 * A library's CCPA handler: the library is present when its main class (getLibraryName) loads.
 */
abstract class BasePrivacy implements PrivacyLibrary {

    protected final Activity activity;

    BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    /**
     * The fully qualified name of the library's main class.
     */
    abstract String getLibraryName();

    @Override
    public boolean isLibraryExists() {
        // Calls getLibraryName each time, so a handler whose name depends on runtime state, as the
        // Vungle one does, is probed with its current value.
        return MRGSReflection.isClassExists(getLibraryName());
    }

    /**
     * @param allow true after allowShareData, false after preventShareData
     */
    void logSuccessCall(boolean allow) {
        // Example: logSuccessCall(false) on the Flurry handler logs "PrivacyLibrary
        // com.flurry.android.FlurryAgent: preventShareData succeeded".
        MRGSLog.d("PrivacyLibrary " + getLibraryName() + ": " + callName(allow) + " succeeded");
    }

    void logFailedCall(boolean allow, Throwable cause) {
        MRGSLog.error("PrivacyLibrary " + getLibraryName() + ": " + callName(allow) + " failed", cause);
    }

    private static String callName(boolean allow) {
        return allow ? "allowShareData" : "preventShareData";
    }
}
