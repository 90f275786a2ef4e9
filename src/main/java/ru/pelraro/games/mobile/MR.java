package ru.pelraro.games.mobile;

import android.app.Activity;

import java.util.Calendar;

import ru.pelraro.games.mobile.unique.Unique;

public class MR {

    private static Activity activity = null;

    public static void setContext(Activity activity) {
        // Unique keeps its own copy of this context. Calling this first is what makes the Unique
        // helpers usable.
        MR.activity = activity;
        Unique.setContext(activity);
    }

    public static Activity getActivity() {
        return activity;
    }


    /**
     * Get current local time zone, automatically taking into account DST.
     * @return time zone in hours as float
     */
    public static float getLocalTimeZone() {
        Calendar mCal = Calendar.getInstance();
        // get the DST offset
        int dstOffset = mCal.get(Calendar.DST_OFFSET);
        // get normal timezone offset
        int zoneOffset = mCal.get(Calendar.ZONE_OFFSET);
        // convert each to hours and add them up
        return dstOffset / (1000 * 60 * 60.0f) + zoneOffset / (1000 * 60 * 60.0f);
    }

}
