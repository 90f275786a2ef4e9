/*
 * Opens SharedPreferences files in MODE_PRIVATE, by name, from a given context or from
 * MRGService's application context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

/**
 * Opens the application's private shared preferences by name.
 */
public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /**
     * Uses the application context of MRGService.
     */
    public static SharedPreferences newInstance(String name) {
        return newInstance(MRGService.getAppContext(), name);
    }

    public static SharedPreferences newInstance(Context context, String name) {
        // Calls with the same name open the same preferences file, and MODE_PRIVATE limits it to
        // this application.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
