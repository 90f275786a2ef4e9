/*
 * Lists the optional SDK modules, each paired with a package path and a class name. fullName joins
 * the two with a dot into the form of a fully qualified class name; for BILLING that is
 * games.my.mrgs.billing.MRGSBillingModule. Every path starts with MRGSDefine.MRGS_PACKAGE_NAME.
 */
package games.my.mrgs.internal;

public enum MRGSModules {

    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),
    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),
    DIDOMI("games.my.mrgs.didomi.internal","MRGSDidomiModule"),
    IN_TOUCH_PAY("games.my.mrgs.billing.intouchpay","MRGSInTouchPayModuleProxy"),
    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),
    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),
    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),
    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),
    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),
    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),
    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),
    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),
    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),
    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),
    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),
    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),
    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),
    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),
    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),
    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),
    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule");

    /**
     * Enum constructors are implicitly private, so the listed constants are the only instances.
     */
    MRGSModules(final String aPath, final String aModuleName) {
        path = aPath;
        moduleName = aModuleName;
    }

    /**
     * This is the package part of the name, a public final field that callers read directly rather
     * than through a getter.
     */
    public final String path;

    /**
     * This is the simple class name, with no package prefix.
     */
    public final String moduleName;

    /**
     * This builds a new string on each call; no result is cached.
     */
    public String fullName() {
        return path + "." + moduleName;
    }
}
