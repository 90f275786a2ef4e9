/*
 * Static entry points the push provider's service calls. runService, called when the center
 * starts, requests the token in the background and sends it. onNewToken stores each pushed token
 * and sends it only once the service is initialized. onMessageReceived ensures a center, shows the
 * notification and then hands it to NotificationTracker. The last token is shared through user
 * defaults between the push path and the start path, and the diagnostic class recorded by
 * runService is used on every send.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

/**
 * The server side of notifications: the device's push token and the server notifications the
 * push provider's service hands over.
 * <p>
 * The token goes to the SDK's server as the pub/api.php action "pushToken" with POST: the device
 * dictionary ({"device": {deviceId, platform, ...}}) plus "token" and "provider" ("google" or
 * "huawei"). It is sent when the notification center starts with the service (the provider's
 * token, or the last one the provider pushed when it gives none) and whenever the provider pushes
 * a new one; one pushed before the service started is kept and sent at start.
 */
public final class NotificationHandler {

    /**
     * The action name placed in the request's GET part by sendToken.
     */
    static final String ACTION_PUSH_TOKEN = "pushToken";

    private static final String TAG = "NotificationHandler";
    /**
     * Holds the last token seen from either path; runService falls back to it when the provider
     * returns none.
     */
    private static final String TOKEN_KEY = "games.my.mrgs.notifications.push_token";

    /**
     * Volatile, because sendToken reads it on background and callback threads.
     */
    @Nullable
    private static volatile Class<? extends NotificationDiagnosticInfo> diagnosticClass;

    private NotificationHandler() {
    }

    /**
     * Starts the push service of the notification center: asks the provider for the token (in the
     * background) and sends it to the SDK's server. Does nothing until the service has started.
     *
     * @param clazz the diagnostic told about the token; may be null
     */
    static void runService(@Nullable Class<? extends NotificationDiagnosticInfo> clazz) {
        // Recorded before the service check, so a token pushed later still marks the diagnostic.
        diagnosticClass = clazz;
        if (!MRGService.getInstance().isInitialized()) {
            MRGSLog.d(TAG + " service not started, push token is not requested");
            return;
        }
        // The provider is asked off the caller's thread; the answer arrives in onToken.
        MRGSThreadUtil.invokeInBackground(NotificationHandler::requestToken);
    }

    /**
     * The provider gave the device a new token.
     */
    public static void onNewToken(@NonNull Context context, @Nullable String token) {
        MRGSLog.vp(TAG + " onNewToken " + token);
        // Null or empty tokens are ignored and leave any stored token in place.
        if (MRGSStringUtils.isEmpty(token)) {
            return;
        }
        // Unlike the local receiver, a RuntimeException from a failed center start is not caught
        // here and reaches the caller.
        MRGSNotificationsModule.ensureCenter(context);
        // Stored even before the service starts, so the start-time request can fall back to it.
        MRGS.setUserDefaults(TOKEN_KEY, token);
        if (MRGService.getInstance().isInitialized()) {
            sendToken(token);
        } else {
            MRGSLog.d(TAG + " service not started, push token kept for the start");
        }
    }

    /**
     * A server notification arrived: its data ("ref", the "aps" JSON and the "params" JSON) is
     * shown as a notification (unless server notifications are off or the payload is malformed),
     * the remote delegate is told, and the arrival is reported.
     */
    public static void onMessageReceived(@NonNull Context context, @Nullable Map<String, String> data) {
        MRGSLog.d(TAG + " onMessageReceived " + data);
        // Empty messages return before ensureCenter, so they never start a center.
        if (data == null || data.isEmpty()) {
            MRGSLog.d(TAG + " message without data skipped");
            return;
        }
        MRGSNotificationsModule.ensureCenter(context);
        final NotificationHelper.MRGSNotification notification;
        try {
            notification = NotificationHelper.makeRemote(context, data);
            // A null notification is neither shown nor tracked.
            if (notification == null) {
                return;
            }
            notification.show();
        } catch (RuntimeException e) {
            // e.g. a "ref" that is not a number, or "params" entries of the wrong type
            MRGSLog.error(TAG + " could not show server notification " + data, e);
            return;
        }
        // Runs only after show() succeeds, and uses the notification's id as the "ref" reported to
        // the server.
        NotificationTracker.trackPending(notification.getNotificationId());
    }

    private static void requestToken() {
        try {
            // getInstance throws before MRGSPushMessaging.init, and that is caught below like a
            // provider failure.
            MRGSPushMessaging.getInstance().getToken(NotificationHandler::onToken);
        } catch (Throwable t) {
            // Firebase without its settings (no default app) or a provider that is not on the
            // device: no token from it.
            MRGSLog.d(TAG + " push token request failed, cause: " + t);
            // Falls back to the stored token instead of giving up.
            onToken(null);
        }
    }

    private static void onToken(@Nullable String token) {
        String value = token;
        // If the provider returns nothing and a token is stored, the stored one is sent without
        // being rewritten. If the provider returns a token, it replaces the stored one and is
        // sent.
        if (MRGSStringUtils.isEmpty(value)) {
            value = MRGS.getUserDefaults(TOKEN_KEY, null);
            if (MRGSStringUtils.isEmpty(value)) {
                MRGSLog.d(TAG + " no push token");
                return;
            }
            MRGSLog.d(TAG + " provider gave no push token, the last one pushed is used");
        } else {
            MRGS.setUserDefaults(TOKEN_KEY, value);
        }
        sendToken(value);
    }

    private static void sendToken(@NonNull String token) {
        final Class<? extends NotificationDiagnosticInfo> clazz = diagnosticClass;
        // The diagnostic is marked as soon as a token exists, before the device dictionary arrives
        // and the request is queued.
        if (clazz != null) {
            MRGSIntegrationCheck.getDiagnosticInfo(clazz).pushTokenReceived();
        }
        // Read before the asynchronous dictionary call, so the request names the provider that was
        // current when the token was handled.
        final String provider = MRGSPushMessaging.getProviderName();
        MRGSDevice.getInstance().getSendDictionary(dictionary -> {
            // If the dictionary is not a map, the POST holds only the token and the provider.
            final MRGSMap post = dictionary instanceof MRGSMap ? (MRGSMap) dictionary : new MRGSMap();
            post.put("token", token);
            post.put("provider", provider);
            final MRGSMap request = new MRGSMap()
                    .addObject("GET", new MRGSMap(MRGSDefine.J_ACTION, ACTION_PUSH_TOKEN))
                    .addObject(MRGSDefine.J_POST, post);
            MRGSLog.d(TAG + " sends push token of " + provider);
            // Queued in the SDK's send buffer rather than sent directly.
            MRGSTransferManager.addToSendingBuffer(request);
        });
    }
}
