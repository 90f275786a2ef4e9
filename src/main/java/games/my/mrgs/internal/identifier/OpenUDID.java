/*
 * Resolves one device identifier per process and hands it to callbacks. On a single background
 * thread it tries, in order, the in-memory value, OpenUDIDStorage, the advertising id, the vendor
 * id, and finally a generated value, stopping at the first usable one. Both id client wrappers
 * must be initialized first, otherwise the callback receives null. setPlatform and
 * setAnonymizationEnabled change the generated fallback, so they belong before the first
 * retrieval. Client ids and anonymized UUIDs are cached in openUDID and storage, while generated
 * device ids are cached in user defaults by the generate methods.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides a persistent device identifier, taken from the advertising id,
 * the vendor id or the android id.
 */
public final class OpenUDID {

    private static final String TAG = OpenUDID.class.getSimpleName();
    private static final String FACEBOOK_ID_KEY = "fbid";
    /**
     * Base of the linear back-off in tryRetrieveInfo; with MAX_TRIES of 3, a client that keeps
     * timing out is asked up to four times, with sleeps of 3, 6 and 9 seconds between attempts.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static final int MAX_TRIES = 3;

    private static OpenUDID instance = null;

    @NonNull
    private final OpenUDIDStorage storage;

    @Nullable
    private MRGSPlatform platform;
    /**
     * One worker thread, so retrievals run one at a time, and a request queued behind a successful
     * one finds the cached openUDID instead of querying the clients again.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    boolean isAnonymizationEnabled = false;

    /**
     * volatile so the fast path in retrieveOpenUDID, running on the caller's thread, sees a value
     * written by the executor thread.
     */
    private volatile String openUDID;

    private OpenUDID() {storage = new OpenUDIDStorage();}

    @VisibleForTesting
    OpenUDID(OpenUDIDStorage storage) {this.storage = storage;}

    @NonNull
    public static OpenUDID getInstance() {
        OpenUDID result = instance;
        if (result == null) {
            synchronized (OpenUDID.class) {
                result = instance;
                if (result == null) {
                    instance = result = new OpenUDID();
                }
            }
        }
        return result;
    }

    public void setPlatform(@NonNull MRGSPlatform platform) {
        this.platform = platform;
    }

    public void setAnonymizationEnabled(boolean isAnonymizationEnabled) {
        this.isAnonymizationEnabled = isAnonymizationEnabled;
    }

    void setUDID(@NonNull String openUDID) {
        this.openUDID = openUDID;
    }

    /**
     * Passes the identifier to the consumer, resolving it in the background if it isn't known yet.
     * @param context is used for getting the advertising and vendor ids
     * @param consumer receives the result
     */
    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // Fast path: once the id is known, the consumer runs at once on the caller's thread.
        if (openUDID != null) {
            consumer.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, consumer);
        }
    }

    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // Captured before submitting, because inside the task the current thread is always the
        // executor's.
        final boolean isMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // Checked again because an earlier queued task may have set it after this request was
            // submitted.
            if (openUDID != null) {
                delegateResult(consumer, openUDID, isMainThread);
                return;
            }
            String id = storage.getOpenUDID();
            // A stored id found in IdClient.INVALID_IDS counts as no stored id, so it is resolved
            // again.
            if (id == null || IdClient.INVALID_IDS.contains(id)) {
                if (AdvertisingIdClientWrapper.isInitialized() && VendorIdClientWrapper.isInitialized()) {
                    IdClient advertisingIdClient = AdvertisingIdClientWrapper.getClient();
                    id = tryRetrieveInfo(context, advertisingIdClient, 0);
                    // Empty or invalid ids from a client fall through to the next source.
                    if (MRGSStringUtils.isNotEmpty(id) && !IdClient.INVALID_IDS.contains(id)) {
                        openUDID = id;
                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                        storage.setOpenUDID(openUDID);
                        delegateResult(consumer, openUDID, isMainThread);
                        return;
                    }

                    IdClient vendorIdClient =VendorIdClientWrapper.getClient();
                    id = tryRetrieveInfo(context, vendorIdClient, 0);
                    if (MRGSStringUtils.isNotEmpty(id) && !IdClient.INVALID_IDS.contains(id)) {
                        openUDID = id;
                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                        storage.setOpenUDID(openUDID);
                        delegateResult(consumer, openUDID, isMainThread);
                        return;
                    }
                    // With anonymization on, a random UUID takes the place of the device id and is
                    // saved to storage like a client id.
                    if (isAnonymizationEnabled) {
                        openUDID = UUID.randomUUID().toString();
                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was set as anonymized: " + openUDID);
                        storage.setOpenUDID(openUDID);
                        delegateResult(consumer, openUDID, isMainThread);
                        return;
                    }
                    // Not saved to OpenUDIDStorage here; generateDeviceId keeps its own copy in
                    // user defaults, so a later process reaches this branch again and gets the
                    // same value back.
                    openUDID = generateDeviceId(context);
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                    delegateResult(consumer, openUDID, isMainThread);

                } else {
                    // Without both wrappers initialized, the consumer gets null and nothing is
                    // cached, so a later call tries again.
                    MRGSLog.error(TAG+ "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                    delegateResult(consumer, null, isMainThread);
                }
            } else {
                openUDID = id;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, isMainThread);
            }
        });
    }

    @VisibleForTesting
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient idClient, int attempt) {
        String clientName = idClient.getClass().getSimpleName();
        try {
            IdClient.Info info = idClient.getInfo(context);
            return info.getId();
        } catch (TimeoutException te) {
            if (attempt < MAX_TRIES) {
                attempt++;
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * attempt);
                return tryRetrieveInfo(context, idClient, attempt);
            }
            MRGSLog.error(clientName + " Couldn't retrieve id, because of timeout", te);
            return null;
        } catch (Exception e) {
            MRGSLog.error(clientName + " Couldn't retrieve id", e);
            return null;
        } catch (NoClassDefFoundError err) {
            MRGSLog.error(clientName + " don't have dependencies", err);
            return null;
        }
    }

    /**
     * Callers that started on the main thread get the result posted to the UI thread; all others
     * get it on the executor thread.
     */
    private void delegateResult(@NonNull Consumer<String> consumer, final String result, boolean isMainThread) {
        if (isMainThread) {
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(result));
        } else {
            consumer.accept(result);
        }
    }

    @NonNull
    public String generateDeviceId(@NonNull final Context context) {
        // A null platform takes the default path.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }
        return generateDeviceIdDefault(context);
    }

    /**
     * Returns the stored device id or generates a new one, using android_id if it's possible.
     */
    @NonNull
    public String generateDeviceIdDefault(@NonNull final Context context) {
        String udid;
        udid = MRGS.getUserDefaults("OpenUdid", null);

        // A value already in user defaults wins, even if anonymization was turned on later.
        if(MRGSStringUtils.isNotEmpty(udid)) return udid;

        if (isAnonymizationEnabled) {
            udid = UUID.randomUUID().toString();

        } else {
            // Try to get the ANDROID ID

            udid = getAndroidId(context);

            // One specific ANDROID_ID value, and any id shorter than 15 characters, are replaced
            // with a random UUID; this includes the empty string from getAndroidId.
            if ( udid.equals("9774d56d682e549c") || udid.length() < 15) {
                udid = UUID.randomUUID().toString();
            }

        }
        // Saved so that the next call returns it from the check above instead of generating a new
        // one.
        MRGS.setUserDefaults("OpenUdid", udid);

        return udid;
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        String id = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        // Generated once, then read back from user defaults on every later call.
        if (id == null) {
            id = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, id);
        }
        return id;
    }

    @NonNull
    private String getAndroidId(@NonNull final Context context) {
        // Settings may return null; mapping it to an empty string lets the length check in
        // generateDeviceIdDefault reject it.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }
}
