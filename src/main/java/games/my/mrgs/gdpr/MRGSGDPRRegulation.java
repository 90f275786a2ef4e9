package games.my.mrgs.gdpr;

/**
 * The law whose agreement applies to the user, as the SDK's server tells it from the user's
 * country: PIPA for users in Korea, GDPR (the general agreement) for everyone else.
 */
public enum MRGSGDPRRegulation {

    /**
     * The general agreement.
     */
    GDPR,

    /**
     * Korea's Personal Information Protection Act.
     */
    PIPA
}
