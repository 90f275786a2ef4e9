/*
 * Reports whether the app may post notifications: on Android 13 (TIRAMISU) and later it checks the
 * runtime POST_NOTIFICATIONS permission, while earlier versions, which lack that permission,
 * always get true.
 */
package games.my.mrgs.notifications.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public final class Utils {

    private Utils() {
    }

    public static boolean isPostNotificationsGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
