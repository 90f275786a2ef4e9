/*
 * Creates billing errors tagged with a domain string naming which store or service produced them,
 * plus an integer code and a description. The constructor is private, so every instance comes from
 * a static factory. Each factory fixes the domain, and a few also fix the code and message for
 * common SDK-side failures. Several deprecated factories build exactly the same domain and code as
 * their lowercase replacements.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

final public class MRGSBillingError extends MRGSError {

    /**
     * These codes are meant for the MRGS-domain errors built by MRGSBillingError and the helpers
     * below. Store-domain factories pass through whatever code the store reported.
     */
    public static final int UnknownError = 0;
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;
    /**
     * Domain strings that let callers tell errors from different stores apart when the numeric
     * codes overlap.
     */
    public static final String MY_GAMES_DOMAIN = "my.games";
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
    public static final String AMAZON_DOMAIN = "com.amazon";
    public static final String GOOGLE_DOMAIN = "com.google";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String HUAWEI_DOMAIN = "com.huawei";
    public static final String ONE_STORE_DOMAIN = "com.gaa";


    private MRGSBillingError(final String domain, final int code, final String description) {
        super(domain, code, description);
    }


    /**
     * Builds the same error as google(code, description). The other deprecated factories below map
     * to huawei, samsung and facebook in the same way.
     */
    @Deprecated
    public static MRGSError GoogleBillingError(final int code, final String description) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, description);
    }

    @Deprecated
    public static MRGSError HuaweiError(final int code, final String description) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, description);
    }

    /**
     * Uses the base MRGS domain, which marks failures raised by the SDK itself rather than by a
     * store.
     */
    public static MRGSError MRGSBillingError(final int code, final String description) {
        return new MRGSBillingError(MRGSError.MRGS_DOMAIN, code, description);
    }

    public static MRGSError MyGamesBillingError(final int code, final String description) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, description);
    }

    public static MRGSError OneStoreError(final int code, final String description) {
        return new MRGSBillingError(ONE_STORE_DOMAIN, code, description);
    }

    @Deprecated
    public static MRGSError SamsungError(final int code, final String description) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, description);
    }

    public static MRGSError amazon(int code, String message) {
        return new MRGSBillingError(AMAZON_DOMAIN, code, message);
    }

    public static MRGSError facebook(int code, String message) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, message);
    }

    public static MRGSError google(int code, String message) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, message);
    }

    public static MRGSError huawei(final int code, final String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, message);
    }

    public static MRGSError samsung(final int code, final String message) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, message);
    }

    @Deprecated
    public static MRGSError facebookError(final int code, final String description) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, description);
    }

    /**
     * The message embeds the id. For example, productId "gem_pack" yields code 3 with "Couldn't
     * find product ('gem_pack') in cache...".
     */
    public static MRGSError unknownProduct(final String productId) {
        return MRGSBillingError(InvalidProductIdentifier, "Couldn't find product ('" + productId + "') in cache. Did you forget to request this product before to interact with it?");
    }

    public static MRGSError unknownUser() {
        return MRGSBillingError(PurchasesAreUnavailableForUser,
                "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://mrgs.my.games/Doc/en/payments/integration/base/#bank-user");
    }

    /**
     * Any server or validation message is reported under code ValidationFailed_PurchaseIsInvalid
     * (5).
     */
    public static MRGSError validationProblem(String message) {
        return MRGSBillingError(ValidationFailed_PurchaseIsInvalid, message);
    }

    /**
     * Has source retention, so it is discarded at compile time and only serves as a marker for int
     * code parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }
}
