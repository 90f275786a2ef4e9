package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.internal.identifier.IdClient;

/**
 * Advertising id from Google Play services. The last answer is kept for getId and hasId.
 */
public final class GoogleAdvertisingIdClient implements IdClient {

    private static volatile GoogleAdvertisingIdClient instance;

    private volatile String id;
    private volatile boolean isLimitAdTrackingEnabled = true;

    private GoogleAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        GoogleAdvertisingIdClient result = instance;
        if (result == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                result = instance;
                if (result == null) {
                    instance = result = new GoogleAdvertisingIdClient();
                }
            }
        }
        return result;
    }

    /**
     * Blocks while Play services answers, so it must not run on the main thread.
     */
    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        final String infoId = info.getId();
        final boolean limited = info.isLimitAdTrackingEnabled();
        id = infoId;
        isLimitAdTrackingEnabled = limited;
        return new Info() {
            @Nullable
            @Override
            public String getId() {
                return infoId;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return limited;
            }
        };
    }

    @Nullable
    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasId() {
        final String current = id;
        return current != null && !INVALID_IDS.contains(current) && !isLimitAdTrackingEnabled;
    }
}
