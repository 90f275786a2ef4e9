/*
 * Static helpers that read device and app identity from the MRGS services and Android APIs,
 * turning failures into null, false, zero or empty results instead of exceptions. Advertising and
 * vendor ids come from their client wrappers and are dropped when they match an entry in
 * IdClient.INVALID_IDS. The user agent is cached in static state guarded by the class lock. The
 * device id is fetched by blocking the caller on a background task with a time limit.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceUtils {
    /**
     * Caps how many times getUserAgent queries the platform; after that it keeps returning the
     * cached result, even if that result is empty.
     */
    private static final int USER_AGENT_MAX_ATTEMPTS = 3;

    /**
     * When set, the android id is not read.
     */
    public static boolean isAnonymizationEnabled = false;

    /**
     * Counts the lookups made so far. It is raised inside the class lock and also read outside it
     * as a quick pre-check.
     */
    private static int userAgentAttempts = 0;
    /**
     * Cached user agent. It stays empty until a lookup yields a non-null value, and no further
     * lookup happens after that.
     */
    private static Optional<String> userAgent = Optional.empty();

    private DeviceUtils() {
    }

    /**
     * Returns the advertising id, or null when the client has none or reports a value listed in
     * IdClient.INVALID_IDS.
     */
    @Nullable
    public static String getAdvertisingId() {
        AdvertisingIdClientWrapper idClientWrapper = AdvertisingIdClientWrapper.getClient();
        String id = idClientWrapper.getId();

        if (id == null || IdClient.INVALID_IDS.contains(id)) {
            return null;
        }

        return id;
    }

    /**
     * Applies the same test as getAdvertisingId without returning the value, and queries the
     * client again on each call.
     */
    public static boolean hasAdvertisingId() {
        AdvertisingIdClientWrapper idClientWrapper = AdvertisingIdClientWrapper.getClient();
        String id = idClientWrapper.getId();

        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * Mirrors getAdvertisingId for the vendor id client, using the same invalid-value list.
     */
    @Nullable
    public static String getVendorId() {
        VendorIdClientWrapper idClientWrapper = VendorIdClientWrapper.getClient();
        String id = idClientWrapper.getId();

        if (id == null || IdClient.INVALID_IDS.contains(id)) {
            return null;
        }

        return id;
    }

    public static boolean hasVendorId() {
        VendorIdClientWrapper idClientWrapper = VendorIdClientWrapper.getClient();
        String id = idClientWrapper.getId();

        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    public static boolean isNetworkAvailable() {
        try {
            // A reachability value of 0 means no network. Any exception from the device service is
            // also treated as offline.
            return MRGSDevice.getInstance().getReachability() != 0;
        } catch (Exception ignored) {
        }

        return false;
    }

    public static boolean isTestDevice() {
        try {
            // Returns false when the service lookup throws.
            return MRGService.getInstance().isTestDevice();
        } catch (Exception ignored) {
        }

        return false;
    }

    @Nullable
    public static String getAndroidId() {
        String androidId = null;

        try {
            // With anonymization on, the lookup is skipped and null is returned. A lookup that
            // throws also gives null.
            if (!isAnonymizationEnabled) {
                androidId = MRGSDevice.getInstance().getAndroidId();
            }
        } catch (Exception ignored) {
        }

        return androidId;
    }

    public static boolean hasAndroidId() {
        // Returns false under anonymization, since getAndroidId then returns null.
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    public static void getUserAgentAsync(Context context, Consumer<String> consumer) {
        // Runs the possibly slow lookup on a background thread. The consumer gets the user agent,
        // or an empty string when the background result holds no value.
        MRGSThreadUtil.invokeInBackground(
                () -> getUserAgent(context).get(),
                it -> consumer.accept(it.orElse(""))
        );
    }

    public static Optional<String> getUserAgent(Context context) {
        Optional<String> localUserAgent = userAgent;

        // Fast path without the lock: when a value is already cached, the attempts are used up or
        // the context is null, the current cache is returned without querying.
        if (!localUserAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS && context != null) {
            synchronized (DeviceUtils.class) {
                localUserAgent = userAgent;

                // Rechecked under the lock so that two threads passing the fast path together do
                // not both spend an attempt.
                if (!localUserAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS) {
                    // The attempt is counted before the query, so a null result or an exception
                    // still uses one up. For example, three null results leave the cache empty for
                    // good.
                    ++userAgentAttempts;
                    try {
                        localUserAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                        userAgent = localUserAgent;
                    } catch (Throwable t) {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + t);
                        // Fallback when WebSettings throws: the http.agent system property. If
                        // that value is non-null it is cached, which ends further attempts.
                        localUserAgent = Optional.ofNullable(System.getProperty("http.agent"));
                        userAgent = localUserAgent;
                    }
                }
            }
        }

        return localUserAgent;
    }

    public static int getTargetVersion(Context context) {
        // Stays 0 when the package manager cannot find this app's own package.
        int targetApiVersion = 0;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            targetApiVersion = appInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.vp("DeviceUtils#getTargetVerion exception: " + e);
        }
        return targetApiVersion;
    }

    public static boolean isPortraitOrientation(Context context) {
        // Only portrait counts; landscape and undefined orientations give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Nullable
    public static String getDeviceIdBlocking() {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            // Makes sure getOpenUDID is requested only once, even if call is entered again.
            private volatile boolean isRunning = false;
            private volatile boolean isDone = false;
            private volatile String result;

            @Override
            public String call() throws Exception {
                if (!isRunning) {
                    isRunning = true;
                    // The id arrives through a callback, possibly on another thread, which is why
                    // the fields are volatile.
                    MRGSDevice.getInstance().getOpenUDID(this::onDeviceId);
                }

                // Polls every 100 ms until the callback fires. The outer 15 second limit and
                // cancellation end the wait if it never fires.
                while (!isDone) {
                    Thread.sleep(100);
                }

                return result;
            }

            private void onDeviceId(String result) {
                this.result = result;
                this.isDone = true;
            }
        });

        try {
            MRGSThreadUtil.getExecutor().submit(task);
            // Blocks the caller for up to 15 seconds. A null id from the callback is also returned
            // as null.
            return task.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
            // Cancelling with interrupt wakes the sleeping poll loop, so the background thread
            // stops waiting.
            task.cancel(true);
        }

        return null;
    }

    @Nullable
    public static String getAppsFlyerId() {
        try {
            // The cast expects the service singleton to be MRGServiceImpl. A failed cast or any
            // other exception yields null.
            return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        } catch (Exception ignored) {
        }

        return null;
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }
}
