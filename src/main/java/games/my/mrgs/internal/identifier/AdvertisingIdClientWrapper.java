/*
 * Holds one process-wide IdClient for the advertising id and forwards getId, hasId and getInfo to
 * it. The inner client stays empty until init picks one by platform, or picks a client with no id
 * when features are disabled. init then starts a background getInfo call so the chosen client can
 * fetch its info early. isInitialized tells callers such as OpenUDID whether init has run; before
 * that, getId returns null and hasId returns false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Wrapper around the platform specific advertising id client,
 * with a single lazily created instance.
 */
public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = AdvertisingIdClientWrapper.class.getSimpleName();
    private static AdvertisingIdClientWrapper instance;
    private IdClient advertisingIdClient;

    @VisibleForTesting
    AdvertisingIdClientWrapper() {}

    @VisibleForTesting
    AdvertisingIdClientWrapper(IdClient client) {
        this.advertisingIdClient = client;
   }

    /**
     * Double-checked lazy creation: the unlocked read skips the lock once the instance exists, and
     * the second read inside the lock stops two racing threads from each creating one.
     */
    @NonNull
    public static AdvertisingIdClientWrapper getClient() {
        AdvertisingIdClientWrapper result = instance;
        if (result == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new AdvertisingIdClientWrapper();
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        return getClient().advertisingIdClient != null;
    }

    /**
     * May be called again; each call replaces the inner client and starts another background
     * update.
     */
    public static void init(@NonNull MRGSPlatform platform, boolean shouldDisableFeatures) {
        MRGSLog.function();
        AdvertisingIdClientWrapper client = getClient();
        client.advertisingIdClient = shouldDisableFeatures ? new NoneIdClient() : createInstance(platform);
        client.update();
    }

    /**
     * HUAWEI gets the Huawei client and FACEBOOK_CLOUD gets a client with no id; every other
     * platform, ANDROID included, gets the Google client.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    @Nullable
    @Override
    public String getId() {
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    /**
     * Unlike getId and hasId, this does not check for a missing inner client, so it must only be
     * called after init.
     */
    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    /**
     * Runs getInfo off the calling thread with the app context; any Throwable, including
     * NoClassDefFoundError when a client's library is absent, is logged and dropped so init never
     * fails because of it.
     */
    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = MRGService.getAppContext();
                    getInfo(ctx);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
