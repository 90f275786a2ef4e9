/*
 * Resolves resource names to ids within the application's own package, one method per resource
 * type.
 */
package games.my.mrgs.utils;

import android.content.Context;

/**
 * Looks up resource ids of the application package by name; 0 means not found.
 */
public final class MRGSResources {

    private MRGSResources() {
    }

    public static int getLayoutByName(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewIdByName(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Null or empty names return 0 without a lookup, the same value getIdentifier returns for
        // a name it cannot find.
        if (name == null || name.isEmpty()) {
            return 0;
        }
        // The package name comes from the context, so only resources of the running application
        // are searched.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
