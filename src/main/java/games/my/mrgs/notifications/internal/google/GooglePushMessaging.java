/*
 * Obtains a push token through Firebase Cloud Messaging behind the PushMessaging interface.
 * initialize must run first so that FirebaseApp exists when getToken calls
 * FirebaseMessaging.getInstance(). The token then arrives asynchronously through a Task completion
 * listener and is handed to the caller's Consumer.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(Context context) {
        MRGSLog.function();

        FirebaseApp.initializeApp(context);
    }

    @Override
    public void getToken(Consumer<String> callback) {
        MRGSLog.function();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the exception is only logged, but the callback still fires with null,
                // so callers must treat null as no token.
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();

                    MRGSLog.d(TAG + " getToken() failed, cause: " + exception);
                    callback.accept(null);
                    return;
                }

                final String token = task.getResult();

                MRGSLog.vp(TAG + " getToken(), " + token);
                callback.accept(token);
            }
        });
    }
}
