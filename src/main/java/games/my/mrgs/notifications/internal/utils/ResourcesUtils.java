/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier,
 * which yields 0 (ID_NULL) when nothing matches. getDrawableOrMipmapId tries the drawable type
 * first and falls back to mipmap only when that lookup gives ID_NULL. getResourceEntryName maps an
 * id back to its name and returns null instead of throwing for an unknown id.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

public final class ResourcesUtils {

    /**
     * Same value getIdentifier returns for a missing resource; compare lookup results against it.
     */
    public static final int ID_NULL = 0;

    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_LAYOUT = "layout";
    private static final String TYPE_MIPMAP = "mipmap";
    private static final String TYPE_STRING = "string";
    private static final String TYPE_VIEW_ID = "id";

    private ResourcesUtils() {
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, TYPE_DRAWABLE, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, TYPE_LAYOUT, context.getPackageName());
    }

    public static int getMipmapId(Context context, String name) {
        return context.getResources().getIdentifier(name, TYPE_MIPMAP, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, TYPE_STRING, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, TYPE_VIEW_ID, context.getPackageName());
    }

    public static int getDrawableOrMipmapId(Context context, String name) {
        int resourceId;
        Resources resources = context.getResources();

        // Example: for a name that exists only as a mipmap, the drawable lookup returns 0 and the
        // second lookup supplies the id; if both are missing the result stays 0.
        resourceId = resources.getIdentifier(name, TYPE_DRAWABLE, context.getPackageName());
        if (resourceId == ID_NULL) {
            resourceId = resources.getIdentifier(name, TYPE_MIPMAP, context.getPackageName());
        }
        return resourceId;
    }

    public static String getResourceEntryName(Context context, int resId) {
        Resources resources = context.getResources();
        try {
            return resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
