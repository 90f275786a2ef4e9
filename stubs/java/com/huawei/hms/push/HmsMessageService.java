// Stand-in for Huawei Mobile Services' push kit (com.huawei.hms:push): the service an app extends to receive push messages and tokens.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's push service. On a device without HMS Core nothing delivers to it; a run hands it a
 * message or a token by calling onMessageReceived or onNewToken on an instance.
 */
public class HmsMessageService extends Service {

    /**
     * A data message arrived.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * The device got a new push token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
