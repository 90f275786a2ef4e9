/*
 * Collects two one-way flags for the integration report and formats them, together with the
 * current push provider name, as a text block.
 */
package games.my.mrgs.notifications.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The notifications module's part of the integration check: whether the notification center
 * started, which push provider it uses and whether a push token was obtained. Flags are only ever
 * set.
 */
public class NotificationDiagnosticInfo extends DiagnosticInfo {

    private static final String TAG = "MRGSNotifications";

    /**
     * Volatile, because the flags are set from start and token paths and read when the report is
     * built.
     */
    private volatile boolean isInitialized;

    private volatile boolean hasPushToken;

    /**
     * Protected, so instances are obtained through MRGSIntegrationCheck.getDiagnosticInfo(clazz)
     * rather than made directly.
     */
    protected NotificationDiagnosticInfo() {
    }

    /**
     * The notification center has started.
     */
    public void initialized() {
        isInitialized = true;
    }

    /**
     * A push token was obtained (and sent to the SDK's server).
     */
    void pushTokenReceived() {
        hasPushToken = true;
    }

    @Override
    public String getIntegrationResult() {
        // The provider shows as null when MRGSPushMessaging.init has not run yet.
        return TAG + "{" +
                "\n\tisInitialized: " + isInitialized +
                "\n\tpushMessaging: " + MRGSPushMessaging.getProviderName() +
                "\n\thasPushToken: " + hasPushToken +
                "\n}";
    }
}
