/*
 * Reads the Google Play services advertising id and its limit-ad-tracking flag through one shared
 * instance, which getClient hands out as an IdClient. getInfo calls the Play library synchronously
 * and returns what keep from KeptIdClient gives for that pair, so every successful call refreshes
 * the kept answer.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.KeptIdClient;

/**
 * Advertising id from Google Play services. The last answer is kept for getId and hasId.
 */
public final class GoogleAdvertisingIdClient extends KeptIdClient {

    private static final GoogleAdvertisingIdClient INSTANCE = new GoogleAdvertisingIdClient();

    private GoogleAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        return INSTANCE;
    }

    /**
     * Blocks while Play services answers, so it must not run on the main thread.
     */
    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // If the library call throws, keep is never reached.
        return keep(info.getId(), info.isLimitAdTrackingEnabled());
    }
}
