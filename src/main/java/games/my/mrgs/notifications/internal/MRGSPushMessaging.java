/*
 * Holds the single push provider the notification center works with, chosen from the platform or
 * supplied directly. The volatile field is written by either init and read by getInstance and
 * getProviderName, so the last init wins. getInstance throws until init has run, while
 * getProviderName returns null instead, which lets diagnostics run before a provider is chosen.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;

/**
 * The push provider the notification center uses: Huawei push for an app built for Huawei's
 * store, Firebase Cloud Messaging for every other platform, or one given in its place.
 */
public final class MRGSPushMessaging {

    private static final String TAG = "MRGSPushMessaging";

    /**
     * Volatile so that a provider set on one thread is visible to readers on others; each init
     * overwrites it.
     */
    @Nullable
    private static volatile PushMessaging instance;

    private MRGSPushMessaging() {
    }

    /**
     * Uses the given provider.
     */
    public static void init(@NonNull PushMessaging provider) {
        MRGSLog.d(TAG + " uses " + provider.getClass().getSimpleName());
        instance = provider;
    }

    /**
     * Uses the provider of the store platform: Huawei push for HUAWEI, Firebase Cloud Messaging
     * otherwise (also when the platform is not known).
     */
    public static void init(@Nullable MRGSPlatform platform) {
        // A null or any non-HUAWEI platform picks the Google provider.
        init(platform == MRGSPlatform.HUAWEI ? new HuaweiPushMessaging() : new GooglePushMessaging());
    }

    /**
     * The provider chosen by init.
     *
     * @throws IllegalStateException when init was not called yet
     */
    @NonNull
    public static PushMessaging getInstance() {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        final PushMessaging provider = instance;
        if (provider == null) {
            throw new IllegalStateException("MRGSPushMessaging is not initialized");
        }
        return provider;
    }

    /**
     * The provider's name as the SDK's server knows it: "huawei", "google", or the class name of a
     * provider given in their place; null before init.
     */
    @Nullable
    static String getProviderName() {
        final PushMessaging provider = instance;
        if (provider == null) {
            return null;
        }
        // An instanceof check, so a subclass of either built-in provider reports the built-in
        // name.
        if (provider instanceof HuaweiPushMessaging) {
            return "huawei";
        }
        if (provider instanceof GooglePushMessaging) {
            return "google";
        }
        // For example, a provider class MyPush is reported as "MyPush".
        return provider.getClass().getSimpleName();
    }
}
