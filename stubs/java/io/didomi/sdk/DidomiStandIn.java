package io.didomi.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Didomi consent SDK's service side and its user on this device: what the notice
 * configuration from Didomi's servers would say, and the person in front of the notice.
 *
 * <p>A run sets whether this user must be asked ({@link #setConsentRequired(boolean)}, true by
 * default) and may make initialization fail ({@link #setInitializationError(String)}). While the
 * notice or the preferences screen is shown (Didomi#showNotice / #showPreferences), the run acts as
 * the user: {@link #agreeToAll()}, {@link #disagreeToAll()}, {@link #choose(String...)} record a
 * choice (ConsentChangedEvent when it differs from the stored one) and close what is shown
 * (HidePreferencesEvent, HideNoticeEvent); {@link #closeNotice()} closes it without a choice. The
 * events arrive on the main looper. Choices are stored in the application's SharedPreferences named
 * {@link #STORAGE_NAME}, so they outlive {@link #relaunch()} as they outlive a new process.
 */
public final class DidomiStandIn {

    /** SharedPreferences file in which the stand-in keeps the user's choices. */
    public static final String STORAGE_NAME = "didomi_stand_in";

    /**
     * The purposes of the notice, by the ids the Didomi SDK gives the IAB TCF purposes 1 to 10:
     * storing or reading information on the device, basic ads, an ads profile, personalised ads, a
     * content profile, personalised content, ad measurement, content measurement, market research,
     * product improvement.
     */
    public static final List<String> PURPOSES = Collections.unmodifiableList(Arrays.asList(
            "cookies",
            "select_basic_ads",
            "create_ads_profile",
            "select_personalized_ads",
            "create_content_profile",
            "select_personalized_content",
            "measure_ad_performance",
            "measure_content_performance",
            "market_research",
            "improve_products"));

    private static volatile boolean consentRequired = true;
    private static volatile String initializationError;

    private DidomiStandIn() {
    }

    /** Whether this user must be asked for consent (e.g. is in the EU); true by default. */
    public static void setConsentRequired(boolean required) {
        consentRequired = required;
    }

    /**
     * From now on Didomi#initialize fails with an ErrorEvent carrying message (the configuration
     * cannot be loaded); null lets it succeed again.
     */
    public static void setInitializationError(String message) {
        initializationError = message;
    }

    /** Whether the consent notice is shown now. */
    public static boolean isNoticeShown() {
        final Didomi didomi = Didomi.peekInstance();
        return didomi != null && didomi.isNoticeVisible();
    }

    /** Whether the preferences screen is shown now. */
    public static boolean isPreferencesShown() {
        final Didomi didomi = Didomi.peekInstance();
        return didomi != null && didomi.isPreferencesVisible();
    }

    /** The user presses "Agree" on what is shown: every purpose on. */
    public static void agreeToAll() {
        final Didomi didomi = shownDidomi();
        didomi.setUserAgreeToAll();
        didomi.closeScreens();
    }

    /** The user presses "Disagree" on what is shown: every purpose off. */
    public static void disagreeToAll() {
        final Didomi didomi = shownDidomi();
        didomi.setUserDisagreeToAll();
        didomi.closeScreens();
    }

    /**
     * The user saves a choice on what is shown: these purposes (ids of {@link #PURPOSES}) on, every
     * other one off.
     */
    public static void choose(String... enabledPurposeIds) {
        final Set<String> enabled = new LinkedHashSet<>(Arrays.asList(enabledPurposeIds));
        for (String purpose : enabled) {
            if (!PURPOSES.contains(purpose)) {
                throw new IllegalArgumentException("Not a purpose of the notice: " + purpose);
            }
        }
        final Didomi didomi = shownDidomi();
        didomi.setUserChoices(enabled);
        didomi.closeScreens();
    }

    /** The user closes what is shown without a choice; the stored choice stays as it was. */
    public static void closeNotice() {
        shownDidomi().closeScreens();
    }

    /**
     * A new process of the application: the next Didomi.getInstance() is a new SDK, not initialized,
     * without listeners; the stored choices and the settings above stay.
     */
    public static void relaunch() {
        Didomi.dropInstance();
    }

    /** relaunch, and the settings back to their defaults: consent required, no initialization error. */
    public static void reset() {
        relaunch();
        consentRequired = true;
        initializationError = null;
    }

    static boolean consentRequired() {
        return consentRequired;
    }

    static String initializationError() {
        return initializationError;
    }

    private static Didomi shownDidomi() {
        final Didomi didomi = Didomi.peekInstance();
        if (didomi == null || !(didomi.isNoticeVisible() || didomi.isPreferencesVisible())) {
            throw new IllegalStateException("Neither the Didomi notice nor its preferences screen is shown");
        }
        return didomi;
    }
}
