/*
 * Sends game events to FirebaseAnalytics through one shared instance. sendEvent copies the
 * parameters into a Bundle and logs the event under its name, using the app context from
 * MRGService.
 */
package games.my.mrgs.firebase;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.util.Map;

/**
 * The game's events for Firebase Analytics: each event goes to FirebaseAnalytics with its
 * parameters, numbers as doubles and the rest as strings.
 */
public final class MRGSFirebaseAnalytics {

    private static final MRGSFirebaseAnalytics INSTANCE = new MRGSFirebaseAnalytics();

    public static MRGSFirebaseAnalytics getInstance() {
        return INSTANCE;
    }

    private MRGSFirebaseAnalytics() {
    }

    /**
     * params must not be null, because its entrySet is read without a check.
     */
    public void sendEvent(String name, Map<String, Object> params) {
        MRGSLog.d("MRGSFirebaseAnalytics#sendEvent: " + name + " " + params);
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            final Object value = param.getValue();
            // Every Number, whole or not, is sent as a double, so an Integer 5 arrives as 5.0.
            if (value instanceof Number) {
                bundle.putDouble(param.getKey(), ((Number) value).doubleValue());
            } else {
                // String.valueOf turns a null value into the text "null" and any other object into
                // its toString.
                bundle.putString(param.getKey(), String.valueOf(value));
            }
        }
        FirebaseAnalytics.getInstance(MRGService.getAppContext()).logEvent(name, bundle);
    }
}
