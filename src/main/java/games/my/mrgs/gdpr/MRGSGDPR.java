/*
 * Gives the game one shared MRGSGDPR, created lazily as a GDPR on the first getInstance call and
 * reused by every later call. Through it the game reads and changes the CCPA preference and
 * records an accepted agreement. The CCPA methods take a nullable context and work out an activity
 * or application context themselves. The agreement method needs a real context.
 */
package games.my.mrgs.gdpr;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.gdpr.internal.GDPR;

/**
 * The user's agreements: the accepted agreement and the California (CCPA) "do not sell my
 * personal information" preference.
 */
public abstract class MRGSGDPR {

    /**
     * Volatile, so a thread that sees the field set also sees a fully built GDPR. The
     * double-checked locking below depends on this.
     */
    private static volatile MRGSGDPR instance;

    @NonNull
    public static MRGSGDPR getInstance() {
        // The volatile field is read once into a local, so after the first creation the fast path
        // never takes the lock.
        MRGSGDPR result = instance;
        if (result == null) {
            synchronized (MRGSGDPR.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the first check and getting the lock.
                result = instance;
                if (result == null) {
                    instance = result = new GDPR();
                }
            }
        }
        return result;
    }

    /**
     * Whether the game should show the "do not sell my personal information" button: true when
     * the server found the user under CCPA. The first call for a session also asks the server in
     * the background, so a later call may answer differently.
     *
     * @param context the current activity (any context reads only the stored answer)
     */
    public abstract boolean shouldShowCCPAButton(@Nullable Context context);

    /**
     * Stores the user's CCPA choice and applies it to the advertising and analytics libraries in
     * the application.
     *
     * @param context    the current activity
     * @param preference 0 allows selling the user's data, 1 opts out of it
     */
    public abstract void setUserChangedCCPAPreferences(@Nullable Context context, int preference);

    /**
     * @return the user's CCPA choice: 0 (the default) allows selling the user's data, 1 opts out
     */
    public abstract int getCurrentCCPAUserPreference(@Nullable Context context);

    /**
     * Records that the user accepted the agreement of the project appId in its current version
     * and with its current publisher.
     *
     * @param withAdvertising whether the user also accepted personalised advertising
     * @param underCoppa      whether the agreement was accepted through the COPPA flow, with a
     *                        parent's consent
     * @param appId           the project whose agreement was accepted
     */
    public abstract void setUserHasAcceptedAgreement(@NonNull Context context,
                                                     boolean withAdvertising,
                                                     boolean underCoppa,
                                                     @Nullable String appId);
}
