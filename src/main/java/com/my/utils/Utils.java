/*
 * Decides from the running Android version whether notifications use a custom layout.
 */
package com.my.utils;

import android.os.Build;

public class Utils {

    /**
     * Whether notifications may use the game's own layout. From Android 12 the system gives a
     * custom layout only a reduced area, so the standard template is used there.
     */
    public static boolean canUseCustomPush() {
        // API 30 gives true; API 31 (S) and later give false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }
}
