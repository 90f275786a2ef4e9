/*
 * Passes Huawei push callbacks to NotificationHandler: each received message's data map and each
 * new token go through unchanged, with this service as the context.
 */
package games.my.mrgs.notifications.internal.huawei;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.NotificationHandler;

/**
 * Receives Huawei push: server notifications (data "ref", the "aps" JSON and the "params" JSON)
 * and new push tokens, handed to NotificationHandler.
 */
public class MRGSHmsMessageService extends HmsMessageService {

    private static final String TAG = "MRGSHmsMessageService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is dropped before logging, since its id is read next.
        if (message == null) {
            return;
        }
        MRGSLog.d(TAG + " message " + message.getMessageId());
        NotificationHandler.onMessageReceived(this, message.getDataOfMap());
    }

    @Override
    public void onNewToken(String token) {
        NotificationHandler.onNewToken(this, token);
    }
}
