/*
 * Holds one process-wide IdClient for the vendor id and forwards calls to it, with the same
 * lifecycle as the advertising wrapper. It stays empty until init, then holds a client chosen by
 * platform, or one with no id when features are disabled, and init follows up with a background
 * getInfo. Before init, getId returns null and hasId returns false, and OpenUDID checks
 * isInitialized before using it.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Wrapper around the platform specific vendor id client,
 * with a single lazily created instance.
 */
public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = VendorIdClientWrapper.class.getSimpleName();

    private static VendorIdClientWrapper instance;

    private IdClient vendorIdClient;

    @VisibleForTesting
    VendorIdClientWrapper(){}

    @VisibleForTesting
    VendorIdClientWrapper(IdClient vendorClient) {
        this.vendorIdClient = vendorClient;
    }

    /**
     * Same double-checked lazy creation as the advertising wrapper; the second read under the lock
     * keeps racing threads from making two instances.
     */
    public static VendorIdClientWrapper getClient() {
        VendorIdClientWrapper result = instance;
        if (result == null) {
            synchronized (VendorIdClientWrapper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new VendorIdClientWrapper();
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        return getClient().vendorIdClient != null;
    }

    /**
     * Each call replaces the inner client and starts another background update.
     */
    public static void init(MRGSPlatform platform, boolean shouldDisableFeatures) {
        MRGSLog.function();
        VendorIdClientWrapper client = getClient();
        client.vendorIdClient = shouldDisableFeatures ? new NoneIdClient() : createInstance(platform);
        client.update();
    }

    /**
     * Only ANDROID and HUAWEI get a real vendor client; every other platform, FACEBOOK_CLOUD
     * included, gets one with no id.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        } else {
            return new NoneIdClient();
        }
    }

    @Nullable
    @Override
    public String getId() {
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return vendorIdClient.getInfo(context);
    }

    /**
     * Background warm-up of the chosen client; any Throwable, such as a missing client library, is
     * only logged.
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
