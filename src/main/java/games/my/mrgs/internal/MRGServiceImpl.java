/*
 * start() runs once. It records the app id and secret, builds the service parameters from system
 * properties and stored defaults, and loads the modules. It then links the log sender to its
 * transfer-manager action and begins loading server data and remote config. After that the
 * Application lifecycle callbacks drive everything: the set of started activities shows when the
 * first one starts and the last one stops, which opens and closes a session and calls onAppStart
 * and onAppStop on lifecycle modules, while each activity's own start and stop reach them too. The
 * current activity is held weakly and updated on create, start and resume.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service: keeps the host, the application context, the current activity and whether the
 * application is in the foreground; starts and ends the sessions, loads the modules listed in
 * MRGSModules and passes the lifecycle to them.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {

    /** Java system property with a host to use instead of the default one, e.g. "http://localhost:8080/". */
    private static final String HOST_PROPERTY = "mrgs.host";
    // The store the app is built for and the billing that stands in for it ("my-games" or any other).
    private static final String PLATFORM_PROPERTY = "mrgs.platform";
    private static final String BILLING_SUBSTITUTION_PROPERTY = "mrgs.billingSubstitution";
    // The modules' settings: a JSON object of one block per module, e.g. {"SamsungBilling": {...}}.
    private static final String MODULE_SETTINGS_PROPERTY = "mrgs.moduleSettings";
    /**
     * User-defaults key for the billing version. A value of 0 means none is stored yet, and
     * recordBillingVersion writes 1 or 2.
     */
    private static final String BILLING_VERSION_KEY = "MRGSBillingVersionAtFirstRun";
    /**
     * Directory name for logs, created under the app's files directory.
     */
    private static final String LOG_DIRECTORY = "mrgs_logs";

    /**
     * Static and volatile: written by setAppContext and visible to every thread.
     */
    private static volatile Context appContext;

    private final MRGSHostImpl host = new MRGSHostImpl();
    private final List<MRGSModule> modules = new CopyOnWriteArrayList<>();
    /**
     * Weak keys mean an activity that is gone without a stop callback doesn't stay referenced.
     * Access is guarded by synchronizing on the set itself.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Weak so the service never keeps a finished activity alive; volatile so any thread reading it
     * sees the latest write.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile boolean initialized;
    private volatile boolean appActive;
    private MRGServiceParams params;
    private MRGSLogSender logSender;

    public MRGServiceImpl() {
        final String customHost = System.getProperty(HOST_PROPERTY);
        if (customHost != null) {
            host.setHost(customHost);
            // A custom host that starts with MRGSDefine.SCHEME turns SSL off; any other prefix
            // keeps the default.
            if (customHost.startsWith(MRGSDefine.SCHEME)) {
                host.setUseSSL(false);
            }
        }
    }

    /**
     * Keeps the application context of context.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            // The application context outlives activities, so holding it doesn't keep one in
            // memory. A null context is ignored and the earlier value stays.
            final Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    public Context getContext() {
        return appContext;
    }

    public MRGSHost getHost() {
        return host;
    }

    /**
     * Starts the service once; see MRGService#service.
     */
    public synchronized void start(Context context, String appId, String secret, MRGSServerData.MRGSServerDataDelegate delegate) {
        // The flag is set before the modules load and under the same lock, so a second call, even
        // one racing this one, returns here.
        if (initialized) {
            MRGSLog.d("MRGService is already initialized");
            return;
        }
        MRGSLog.d("MRGService start, appId: " + appId + ", host: " + host.getMRGSHost());
        setAppContext(context);
        final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(appId);
        application.setAppSecret(secret);
        // The billing version falls back to 1 when nothing is stored. An unknown platform name
        // makes valueOf throw IllegalArgumentException.
        params = new MRGServiceParams(appId, MRGS.getUserDefaults(BILLING_VERSION_KEY, 1),
                MRGSPlatform.valueOf(System.getProperty(PLATFORM_PROPERTY, MRGSPlatform.ANDROID.name())),
                System.getProperty(BILLING_SUBSTITUTION_PROPERTY));
        initialized = true;

        AdvertisingIdClientWrapper.init(params.getPlatform(), false);
        VendorIdClientWrapper.init(params.getPlatform(), false);
        OpenUDID.getInstance().setPlatform(params.getPlatform());

        // The listener is added before the config load below, so the first config of the first run
        // is recorded.
        MRGSRemoteConfig.getInstance().addListener(this::recordBillingVersion);
        loadModules();
        InAppPurchaseTracker.getInstance().initializeBillingWrapper(appContext);

        // Needs appContext set above, because the logs live in its files directory.
        logSender = new MRGSLogSender(new MRGSLogger(new File(appContext.getFilesDir(), LOG_DIRECTORY)));
        registerTransferManagerDelegate(MRGSLogSender.MRGSLogRequest.ACTION, new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                logSender.onRequestSuccess(response, request);
            }

            @Override
            public void uploadFailed(MRGSMap transaction, String error, MRGSMap request) {
                logSender.onRequestFailed();
            }
        });

        new MRGSServerData(delegate).load(this);
        MRGSRemoteConfig.getInstance().load(host.getConfig(appId));

        // Lifecycle callbacks are only registered when the kept context is an Application.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }
        // An activity that started before the callbacks were registered gets no onActivityStarted,
        // so it is recorded here on the UI thread. If its start callback comes later anyway, the
        // set already holds it and no second session starts.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            MRGSThreadUtil.runOnUiThread(() -> {
                currentActivity = new WeakReference<>(activity);
                activityStarted(activity);
            });
        }
    }

    /**
     * The billing version the remote config gives is kept from the first run that gets one.
     */
    private void recordBillingVersion(MRGSConfig config) {
        // Only the first config written counts. For example, a first config with new billing
        // stores 2, and later configs never change it. This run's params keep the value read in
        // start.
        if (MRGS.getUserDefaults(BILLING_VERSION_KEY, 0) == 0) {
            MRGS.setUserDefaults(BILLING_VERSION_KEY, config.isNewBillingAvailable() ? 2 : 1);
        }
    }

    /**
     * Creates and initializes each module of MRGSModules whose class is in the application; the
     * others are skipped.
     */
    private void loadModules() {
        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
        final Map<String, JSONObject> jsonParams = new HashMap<>();
        try {
            // Malformed JSON, or a value that isn't an object, stops the reading and is logged.
            // Blocks read before that point stay in jsonParams.
            final JSONObject settings = new JSONObject(System.getProperty(MODULE_SETTINGS_PROPERTY, "{}"));
            for (Iterator<String> names = settings.keys(); names.hasNext(); ) {
                final String name = names.next();
                jsonParams.put(name, settings.getJSONObject(name));
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGService: module settings not read, cause: " + e);
        }
        for (MRGSModules entry : MRGSModules.values()) {
            final Class<?> type;
            try {
                // A module whose class isn't in the application, or can't be linked, is skipped
                // without logging.
                type = Class.forName(entry.fullName());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            try {
                final Constructor<?> constructor = type.getDeclaredConstructor();
                // Allows a non-public no-argument constructor.
                constructor.setAccessible(true);
                final MRGSModule module = (MRGSModule) constructor.newInstance();
                // A module that returns false from init is not kept and gets no lifecycle or
                // config calls.
                if (!module.init(this, params, moduleParams, jsonParams)) {
                    MRGSLog.d("MRGService module " + module.getName() + " is not enabled");
                    continue;
                }
                modules.add(module);
                if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                    MRGSRemoteConfig.getInstance().addListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
                }
                MRGSLog.d("MRGService module " + module.getName() + " " + module.getVersionString() + " loaded");
            } catch (Throwable t) {
                MRGSLog.error("MRGService could not load module " + entry.fullName(), t);
            }
        }
    }

    /**
     * Replies of the SDK's server to action go to delegate.
     */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    /**
     * The AppsFlyer id when the AppsFlyer library is in the application, null otherwise.
     */
    public String getAppsFlyerId() {
        // Looked up by reflection so the SDK has no compile-time dependency on that library. Any
        // failure, including a missing class, gives null.
        try {
            final Class<?> type = Class.forName("com.appsflyer.AppsFlyerLib");
            final Object library = type.getMethod("getInstance").invoke(null);
            return (String) type.getMethod("getAppsFlyerUID", Context.class).invoke(library, appContext);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Forwarded only to loaded modules that are advertising providers.
     */
    public void onAdLoaded(double price, String currency, String id) {
        for (MRGSModule module : modules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdLoaded(price, currency, id);
            }
        }
    }

    public void onAdOpen(String id) {
        for (MRGSModule module : modules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdOpen(id);
            }
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isAppActive() {
        return appActive;
    }

    /**
     * True when the remote config marks the application as a test project.
     */
    @Override
    public boolean isTestDevice() {
        final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        // Returns false until a config has been loaded.
        return config != null && config.isTestProject();
    }

    @Override
    public void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback) {
        // Even this early failure is delivered on the UI thread.
        if (!initialized) {
            MRGSLog.error("MRGService#checkIntegration failed, cause: MRGService wasn't initialized");
            final MRGSIntegrationCheckResult result = new MRGSIntegrationCheckResult(MRGSIntegrationCheckResult.Status.FAILED);
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(result));
            return;
        }
        final List<OnIntegrationInterceptor> interceptors = new ArrayList<>();
        for (MRGSModule module : modules) {
            if (module instanceof OnIntegrationInterceptor) {
                interceptors.add((OnIntegrationInterceptor) module);
            }
        }
        MRGSIntegrationCheck.getInstance().check(this, interceptors, callback);
    }

    private void activityStarted(Activity activity) {
        final boolean first;
        synchronized (startedActivities) {
            // first is decided and the activity added under one lock, so two activities starting
            // together open only one session.
            first = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        if (first) {
            appActive = true;
            final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
            application.startSession();
            // After startSession, which reads the install time first to tell a first launch.
            application.registerApplication();
            // Runs in the background rather than on the lifecycle callback's thread.
            MRGSThreadUtil.invokeInBackground(logSender::sendIfReady);
            for (MRGSModule module : modules) {
                if (module instanceof MRGSLifecycleModule) {
                    ((MRGSLifecycleModule) module).onAppStart(activity);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // activityStarted runs first, so for the first activity onAppStart comes before onStart.
        activityStarted(activity);
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStart(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Both calls run on every resume, not only on the first start.
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Modules get onStop before the set is updated, so for the last activity onStop comes
        // before onAppStop.
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStop(activity);
            }
        }
        final boolean last;
        synchronized (startedActivities) {
            // This is the last activity only if it was recorded and nothing else is started. For
            // example, switching from A to B starts B before A stops, so the set never empties and
            // the session goes on. An activity that was never recorded doesn't end the session.
            last = startedActivities.remove(activity) && startedActivities.isEmpty();
        }
        if (last) {
            appActive = false;
            ((MRGSApplicationImpl) MRGSApplication.getInstance()).endSession();
            for (MRGSModule module : modules) {
                if (module instanceof MRGSLifecycleModule) {
                    ((MRGSLifecycleModule) module).onAppStop(activity);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the current one, so destroying an older
        // activity keeps a newer current one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
