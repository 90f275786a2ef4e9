/*
 * Supplies the push token from Huawei Mobile Services behind PushMessaging. initialize stores the
 * context and enables automatic messaging init; getToken reads that stored context, so it must be
 * called after initialize. It fetches the token on the calling thread before passing it to the
 * callback.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = "HuaweiPushMessaging";

    private Context context;

    @Override
    public void initialize(Context context) {
        MRGSLog.function();

        this.context = context;

        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    @Override
    public void getToken(Consumer<String> callback) {
        MRGSLog.function();

        String token = HmsInstanceId.getInstance(context).getToken();

        MRGSLog.vp(TAG + " getToken(), " + token);
        callback.accept(token);
    }
}
