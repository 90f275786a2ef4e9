/*
 * Reads the chosen component from the broadcast. If a listener is set, it passes the listener a
 * SHARED result with that component's package name, or null when none came.
 */
package games.my.mrgs.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;

/**
 * Receives the target the user picked in the share chooser (API 22+) and reports it as shared.
 */
public final class MRGSShareBroadcastReceiver extends BroadcastReceiver {

    static volatile ShareResultCallback shareResultListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        final ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        MRGSLog.d("MRGSShareBroadcastReceiver chosen component: " + chosen);
        // Read once into a local so the listener can't be cleared between the null check and the
        // call.
        final ShareResultCallback listener = shareResultListener;
        if (listener != null) {
            listener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED,
                    chosen != null ? chosen.getPackageName() : null), null);
        }
    }
}
