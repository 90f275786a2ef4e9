/*
 * Static helpers for the showcase screens: hiding the system bars for full-screen display,
 * converting dp to pixels, reading colours across API levels, drawing a drawable resource into a
 * Bitmap and toggling the visibility of several views. Each method works alone and keeps no state.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.content.res.ResourcesCompat;

public class UiUtils {

    /**
     * On API 19 and above IMMERSIVE_STICKY is added, so bars shown by a swipe hide again by
     * themselves; older versions get the same layout flags without it.
     */
    private static int fullScreenFlags() {
        return (Build.VERSION.SDK_INT >= 19)
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Does nothing for a null window. On Android R and above the content is laid out under the
     * system bars and the status and navigation bars are hidden, showing briefly on swipe; older
     * versions use the system UI flags.
     */
    @SuppressWarnings("DEPRECATION")
    public static void applyFullScreenMode(Window window) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);

            WindowInsetsController windowInsetsController = window.getDecorView().getWindowInsetsController();
            if(windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(fullScreenFlags());
        }
    }

    /**
     * Scales by the display density: 16 dp at density 2.0 gives 32 px.
     */
    @SuppressWarnings("SameParameterValue")
    public static float conventDpToPx(Resources resources, float valueInDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, resources.getDisplayMetrics());
    }

    /**
     * On Android M and above the colour is read without a theme.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Resources resources, int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(res, null);
        } else {
            return resources.getColor(res);
        }
    }

    /**
     * Returns null when the resource gives no drawable; otherwise the drawable is stretched to
     * exactly width x height in a new ARGB_8888 bitmap.
     */
    public static Bitmap getBitmap(Resources resources, int drawableId, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
        if(drawable == null) {
            return null;
        }

        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Null entries are skipped; hidden uses GONE, so hidden views also give up their layout space.
     */
    public static void hideIf(boolean hidden, View... views) {
        for(View view : views) {
            if(view != null) {
                view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        }
    }
}
