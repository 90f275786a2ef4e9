/*
 * Passes Firebase Cloud Messaging callbacks to NotificationHandler: each received message's data
 * map and each new token go through unchanged, with this service as the context.
 */
package games.my.mrgs.notifications.internal.google;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.NotificationHandler;

/**
 * Receives Firebase Cloud Messaging: server notifications (data "ref", the "aps" JSON and the
 * "params" JSON) and new push tokens, handed to NotificationHandler.
 */
public class MRGSFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MRGSFirebaseMessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        MRGSLog.d(TAG + " message " + message.getMessageId() + " from " + message.getFrom());
        // Only the data map is passed on; any notification part of the RemoteMessage is not read
        // here.
        NotificationHandler.onMessageReceived(this, message.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        NotificationHandler.onNewToken(this, token);
    }
}
