/*
 * Lifecycle module that owns the process-wide notification center and rebuilds it on demand. init
 * records the platform in user defaults and starts the center, while ensureCenter starts one from
 * that stored platform when something needs a center before the service has started. Every center
 * is built by startCenter with the same four static holders, so a new center replaces the old
 * reference while keeping the game's delegates and listeners. Access to the center field goes
 * through static synchronized methods, so all of them lock on the class. onAppStart asks for the
 * permission once for each module instance.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notifications module, loaded by MRGServiceImpl from MRGSModules.NOTIFICATIONS: it starts the
 * notification center (MRGSNotificationCenter.getInstance()) when the service starts, with the
 * push provider of the app's platform, and asks for the post-notifications permission when the
 * app first comes to the foreground (unless push start is deferred).
 * <p>
 * A local notification's alarm, a server notification or a tap on a notification can come while
 * the service has not started in the process (the app was not running); the center is then
 * started for it by ensureCenter, and replaced by the one the service starts later. Every center
 * of the process shares one set of delegate and listener holders, so what the game set, and taps
 * kept for a delegate not set yet, outlive that replacement.
 */
final class MRGSNotificationsModule extends MRGSLifecycleModule {

    /**
     * Also used as the key under which a start failure is reported to the integration check.
     */
    private static final String TAG = "MRGSNotifications";

    /**
     * The platform of the last start, for a center started without the service.
     */
    private static final String PLATFORM_KEY = "games.my.mrgs.notifications.platform";

    /**
     * Created once when the class loads and handed to every center, so replacing a center never
     * loses what the game registered here.
     */
    private static final MRGSPushNotificationDelegateWrappter localDelegate = new MRGSPushNotificationDelegateWrappter();
    private static final OnShouldShowNotificationListenerWrapper shouldShowListener = new OnShouldShowNotificationListenerWrapper();
    private static final MRGSPushNotificationGroupDelegateWrapper groupDelegate = new MRGSPushNotificationGroupDelegateWrapper();
    private static final MRGSNotificationPermissionListenerWrapper permissionListener = new MRGSNotificationPermissionListenerWrapper();

    /**
     * Null until init or ensureCenter starts a center, and still null if the first start threw.
     * Read and written only under the class lock.
     */
    @Nullable
    private static NotificationCenterDefault center;

    /**
     * Set before the request, so later foreground entries return early even when no center exists
     * yet.
     */
    private volatile boolean permissionChecked;

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        // Assumes the service is an MRGServiceImpl; any other implementation fails here with a
        // ClassCastException.
        final Context context = ((MRGServiceImpl) service).getContext();
        // A null platform leaves the previously stored value as it is, so a later cold start keeps
        // using the last known platform.
        if (params.getPlatform() != null) {
            MRGS.setUserDefaults(PLATFORM_KEY, params.getPlatform().name());
        }
        try {
            // Replaces any center ensureCenter started earlier for a receiver, so the service's
            // parameters win from here on.
            startCenter(context, params);
        } catch (RuntimeException e) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "notification center did not start: " + e);
            MRGSLog.error(TAG + " notification center did not start", e);
            // The failure goes both to the log and to the integration check, so the game's
            // integration report shows it.
            return false;
        }
        return true;
    }

    /**
     * The first time the app comes to the foreground, the post-notifications permission is asked
     * for (Android 13 and later, once per install) unless push start is deferred.
     */
    @Override
    public void onAppStart(Activity activity) {
        if (permissionChecked) {
            return;
        }
        permissionChecked = true;
        // Null when init failed; the permission is then never requested, because the flag above is
        // already set.
        final NotificationCenterDefault current = currentCenter();
        if (current != null) {
            current.requestNotificationPermissionsIfNeed();
        }
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.13.2";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getVersionString() {
        // Joins the two values with a colon, for example "6.13.2:11395".
        return getVersion() + ":" + getBuild();
    }

    /**
     * Makes sure a notification center runs in this process, starting one with the platform of
     * the last start when the service has not started one. For the receivers, services and
     * activities of notifications, which may run before the game starts the service.
     *
     * @throws RuntimeException when the center cannot start (no notification icon)
     */
    static synchronized void ensureCenter(@NonNull Context context) {
        // A center from init or from an earlier call is kept. The class lock means two receivers
        // arriving at the same time still start only one.
        if (center != null) {
            return;
        }
        // The SDK's user defaults and file paths need the application context.
        MRGServiceImpl.setAppContext(context);
        // Taken from the service after setAppContext, so the center gets the application context
        // rather than a receiver's or activity's context.
        final Context appContext = MRGService.getAppContext();
        // Falls back to ANDROID when nothing was stored or the stored name is not an enum
        // constant. A stored "HUAWEI" gives HUAWEI; an unknown name is logged and ANDROID stays.
        MRGSPlatform platform = MRGSPlatform.ANDROID;
        final String stored = MRGS.getUserDefaults(PLATFORM_KEY, null);
        if (stored != null) {
            try {
                platform = MRGSPlatform.valueOf(stored);
            } catch (IllegalArgumentException e) {
                MRGSLog.error(TAG + " unknown platform " + stored);
            }
        }
        MRGSLog.d(TAG + " starts the notification center without the service, platform " + platform);
        // Only the platform comes from storage; none of the game's own start parameters are known
        // at this point.
        startCenter(appContext, new MRGServiceParams(null, 1, platform, null));
    }

    private static synchronized void startCenter(@NonNull Context context, @NonNull MRGServiceParams params) {
        // Each call builds a fresh center and drops the reference to the previous one; the same
        // static holders are passed every time.
        center = new NotificationCenterDefault(context, params, localDelegate, shouldShowListener, groupDelegate,
                NotificationDiagnosticInfo.class, null, permissionListener);
    }

    @Nullable
    private static synchronized NotificationCenterDefault currentCenter() {
        return center;
    }
}
