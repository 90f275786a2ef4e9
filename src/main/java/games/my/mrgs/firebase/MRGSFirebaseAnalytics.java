package games.my.mrgs.firebase;

import games.my.mrgs.MRGSLog;

import java.util.Map;

/**
 * The game's events for Firebase Analytics. Firebase is an outside service not bundled here, so
 * each event is written to the SDK log.
 */
public final class MRGSFirebaseAnalytics {

    private static final MRGSFirebaseAnalytics INSTANCE = new MRGSFirebaseAnalytics();

    public static MRGSFirebaseAnalytics getInstance() {
        return INSTANCE;
    }

    private MRGSFirebaseAnalytics() {
    }

    public void sendEvent(String name, Map<String, Object> params) {
        MRGSLog.d("MRGSFirebaseAnalytics#sendEvent: " + name + " " + params);
    }
}
