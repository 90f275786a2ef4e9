/*
 * Tracks the host app's identity, install record and session timing, and runs a share flow.
 * Package name, label, version name and version code are read lazily from the PackageManager and
 * cached in fields. getDictionary combines them into a map, and getSendDictionary trims that map
 * for requests. registerApplication keeps a first-run record of register and login times in user
 * defaults as a Base64 string; getInstallTime and isEffectiveRegistration read it back through
 * loadAppInfo. startSession, dateChange and endSession share _sessionStartTime and _logoutTime to
 * add up session seconds per day and in total, and they queue applicationRun and applicationExit
 * requests with MRGSTransferManager.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

public final class MRGSApplicationImpl extends MRGSApplication {
    /**
     * User-defaults key that holds the whole Base64 app-info record written by saveAppInfo.
     */
    private static final String serviceAppKey = "MRGServiceApplication";
    /**
     * Keys inside the archived app-info map; the register and login times are stored as int
     * seconds from MRGS.timeUnix.
     */
    private static final String bundleIdentifierKey = "applicationBundleIdentifier";
    private static final String loginTimeKey = "applicationLoginTime";
    private static final String registerTimeKey = "applicationRegisterTime";
    /**
     * User-defaults keys for the last seen MRGS.day value and for the session seconds counted
     * today and in total.
     */
    private static final String currentDayKey = "currentDayKey";
    private static final String todaySessionKey = "todaySessionKey";
    private static final String allSessionKey = "allSessionKey";

    /**
     * Boolean user-defaults flag, set the first time isEffectiveRegistration returns true, so that
     * it returns true at most once.
     */
    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";

    private String appId;
    private String appSecret;
    /**
     * Stays empty until generateNewSessionId succeeds during a startSession.
     */
    private String sessionId = "";

    private String packageName;
    private String applicationLabel;
    private String applicationVersionName;
    private String applicationVersionCode;

    /**
     * Seconds from MRGS.timeUnix at which the current session started; startSession and dateChange
     * reset it.
     */
    private int _sessionStartTime = 0;
    /**
     * Both are set only by markAsUpdated; registrationDate is in seconds and is sent as "updated".
     */
    private boolean markedAsUpdated = false;
    private long registrationDate = 0;
    private int _allSessions = 0;
    /**
     * Time of the last endSession; it is 0 before the first one, so the first startSession always
     * makes a new session id.
     */
    private int _logoutTime = 0;
    /**
     * Volatile because it is cleared in the share result callback and read by whichever thread
     * calls share.
     */
    private volatile boolean isShareDialogRunning = false;

    /**
     * Returns "" rather than null when setAppId has not been called.
     */
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret == null ? "" : appSecret;
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Caches the name only on success; if the lookup throws, the field stays null, the next call
     * tries again, and callers must handle null.
     */
    public String getPackageName() {
        if(packageName == null){
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable throwable) {
                MRGSLog.error("getPackageName", throwable);
            }
        }
        return packageName;
    }

    /**
     * Only a non-empty cached label returns early, so an empty label is looked up again on each
     * call; returns "" when there is no context or the lookup fails.
     */
    public String getApplicationBundleName() {
        if(MRGSStringUtils.isNotEmpty(applicationLabel)){
            return applicationLabel;
        }
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            if(pm != null){
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationLabel = pm.getApplicationLabel(applicationInfo).toString();
            }
        }catch (Throwable e){
            MRGSLog.error("Exception on getApplicationBundleName - "+e.getMessage(), e);
        }
        return applicationLabel != null ? applicationLabel : "";
    }

    /**
     * Caches versionName once it is found; returns null when the context or PackageManager is
     * missing or the lookup fails, and a later call tries again.
     */
    public String getApplicationVersion() {
        if (applicationVersionName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    String packageName = context.getPackageName();
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        applicationVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
                    }
                }
            } catch (NameNotFoundException e) {
                applicationVersionName = null;//PackageManager.getPackageInfo will usually not throw exceptions
            } catch(Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - "+e.getMessage(), e);
            }
        }
        return applicationVersionName;
    }

    public String getApplicationBuild() {
        if (applicationVersionCode == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        // The int versionCode becomes a string by concatenation, e.g. 42 becomes
                        // "42".
                        applicationVersionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode + "";
                    }
                }
            } catch (NameNotFoundException e) {
                applicationVersionCode = null;//PackageManager.getPackageInfo will usually not throw exceptions
            } catch(Throwable e){
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    /**
     * Returns 0 when the package can't be found, and 0 is not a valid resource id.
     */
    @Override
    public int getLauncherIconId(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int icon = 0;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            icon = applicationInfo.icon;
        } catch (NameNotFoundException e) {
            //I really think it can't be possible
        }
        return icon;
    }

    /**
     * Each getter is called first to fill its cache, and then the field is read directly; null or
     * empty values are left out. The label goes in under two keys, and "updated" appears only
     * after markAsUpdated.
     */
    public MRGSMap getDictionary() {
        MRGSMap dict = new MRGSMap();
        if (getPackageName() != null) {
            dict.put(bundleIdentifierKey, packageName);
        }
        String name = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(name)) {
            dict.put("applicationBundleName", name);
            dict.put("applicationBundleDisplayName", name);
        }
        if (getApplicationVersion() != null) {
            dict.put("applicationVersion", applicationVersionName);
        }
        if (getApplicationBuild() != null) {
            dict.put("applicationBuild", applicationVersionCode);
        }
        if (markedAsUpdated) {
            dict.put("updated", registrationDate);
        }
        return dict;
    }

    public void markAsUpdated(Date date) {
        markedAsUpdated = true;
        // Milliseconds are cut to whole seconds, e.g. 1,500,999 ms gives 1500; a null date still
        // marks the app as updated, with 0.
        registrationDate = (date != null ? date.getTime() / 1000 : 0);
    }

    /**
     * When there is no record or no register time, the lookup throws NullPointerException and -1
     * is returned, which startSession reads as a first launch.
     */
    public long getInstallTime() {
        final String appInfo = MRGS.getUserDefaults(serviceAppKey, null);
        int installTimeSeconds;
        try {
            MRGSMap map = loadAppInfo(appInfo);
            installTimeSeconds = (Integer) map.get(registerTimeKey);
        } catch (NullPointerException e) {
            return -1;//it means map == null so appInfo == null so we have no appInfo translated
        }
        // 1000L makes the multiplication long, so 1,700,000,000 s becomes 1,700,000,000,000 ms
        // without int overflow.
        return installTimeSeconds * 1000L;
    }

    @Override
    public void share(Context context, MRGSShareOptions shareConfig) {
        share(context, shareConfig, null);
    }

    /**
     * Rejects in this order: a dialog already running (code -1), options with no data (-2), files
     * without a FileProvider authority (-3). Each rejection posts NOT_SHARED to the callback on
     * the UI thread, when there is a callback, and leaves the running flag untouched.
     */
    public void share(Context context, MRGSShareOptions shareOptions, final BiConsumer<MRGSShareResult, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(shareOptions, "MRGSShareOptions cannot be null.");

        if(isShareDialogRunning){
            MRGSLog.d("MRGSApplication#share failed, cause: Share dialog is running.");
            if(callback != null) {
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-1,"Share dialog is running.");
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        if(ShareUtils.isShareConfigEmpty(shareOptions)){
            MRGSLog.d("MRGSApplication#share failed, cause: MRGSShareOptions doesn't have any data.");
            if(callback != null){
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-2,"MRGSShareOptions doesn't have any data.");
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        if(shareOptions.getFiles().size() > 0 && ShareUtils.getFileProviderAuthority(context) == null){
            MRGSLog.d("MRGSApplication#share failed, cause: Couldn't find FileProvider.");
            if(callback != null){
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-3,"Couldn't find FileProvider in manifest.");
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        // Set only after every check passes and cleared only in callbackProxy.onResult, so each
        // later call fails with code -1 until a result arrives.
        isShareDialogRunning = true;
        // Both result paths end here: the flag and the static broadcast listener are cleared
        // before the caller's callback runs.
        final ShareResultCallback callbackProxy = new ShareResultCallback() {
            @Override
            public void onResult(MRGSShareResult result, MRGSError error) {
                isShareDialogRunning = false;
                MRGSShareBroadcastReceiver.shareResultListener = null;
                MRGSLog.d("MRGSApplication#share result: result - " + result + ", error: " + error);
                if(callback != null) callback.accept(result, error);
            }
        };

        // The broadcast receiver gets the listener only on API 22 (LOLLIPOP_MR1) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            MRGSShareBroadcastReceiver.shareResultListener = callbackProxy;

        // The Handler on the main looper makes onReceiveResult run on the main thread. RESULT_OK
        // maps to SHARED; any other code maps to NOT_SHARED on API 22 and later and to UNKNOWN
        // below it.
        ResultReceiver shareActivityProxyCallback = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                final MRGSShareResult.Status status;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if(resultCode == Activity.RESULT_OK) {
                        status = MRGSShareResult.Status.SHARED;
                    }else{
                        status = MRGSShareResult.Status.NOT_SHARED;
                    }
                }else{
                    if(resultCode == Activity.RESULT_OK) {
                        status = MRGSShareResult.Status.SHARED;
                    }else{
                        status = MRGSShareResult.Status.UNKNOWN;
                    }
                }
                final ShareResultImpl result = new ShareResultImpl(status, null);
                callbackProxy.accept(result, null);
            }
        };

        MRGSShareActivityProxy.start(context, shareOptions, shareActivityProxyCallback);

    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Synchronized so two callers can't both find no record and both write a new one. Returns true
     * only when it creates the record, with register and login time both set to now. Otherwise it
     * updates the login time and returns false; if the stored record can't be read back as a map,
     * nothing is saved.
     */
    synchronized boolean registerApplication() {
        int timeSeconds = MRGS.timeUnix();
        final String appInfo = MRGS.getUserDefaults(serviceAppKey, null);
        if (appInfo != null) {
            MRGSMap map = loadAppInfo(appInfo);
            if (map != null) {
                map.addObject(loginTimeKey, timeSeconds);
                saveAppInfo(map);
            }
            return false;
        } else {
            MRGSMap map = new MRGSMap();
            map.addObject(bundleIdentifierKey, getPackageName());
            map.addObject(registerTimeKey, timeSeconds);
            map.addObject(loginTimeKey, timeSeconds);
            saveAppInfo(map);
        }
        return true;
    }

    /**
     * Archives the map to bytes, passes them through MRGS.encode with key bytes from
     * MRGSDefine.show_encript_string, and stores the result as Base64; loadAppInfo undoes the
     * steps in reverse, so both must change together.
     */
    private void saveAppInfo(MRGSMap appInfo) {
        byte[] encodedAppInfo = MRGSArchive.archiveWithObject(appInfo).encodeObject();
        byte[] encryptedAppInfo = MRGS.encode(encodedAppInfo, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        String savingAppInfo = Base64.encodeToString(encryptedAppInfo, Base64.DEFAULT);
        MRGS.setUserDefaults(serviceAppKey, savingAppInfo);
    }

    private MRGSMap loadAppInfo(String appInfo) {
        byte[] encryptedAppInfo = Base64.decode(appInfo, Base64.DEFAULT);
        byte[] encodedAppInfo = MRGS.decode(encryptedAppInfo, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object appInfoObj = MRGSArchive.unarchiveObjectWithData(encodedAppInfo);
        // Returns null when the decoded object is not an MRGSMap.
        return (appInfoObj instanceof MRGSMap) ? (MRGSMap) appInfoObj : null;
    }

    void startSession() {

        SelfDiagnostics.core.onApplicationRunCalled();

        _sessionStartTime = MRGS.timeUnix();
        // Example: logout at 1000 and start at 1200 gives 200 < 300, so the id is kept; a start at
        // 1400 gives 400, so a new id is made.
        if (!(_sessionStartTime - _logoutTime < 300)) {// 5 minutes
            generateNewSessionId();
        }

        // On a new day, today's counter is reset before the session adds to it.
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            MRGS.setUserDefaults(todaySessionKey, 0);
            MRGS.setUserDefaults(currentDayKey, MRGS.day());
        }

        SelfDiagnostics.core.onApplicationRunWithDeviceIdCalled();
        // An install time of -1 from getInstallTime, meaning no record, marks a first launch; the
        // value is fixed here for the callback.
        final boolean isFirstLaunch = getInstallTime() <= 0;
        final MRGSDevice.Callback callback = new MRGSDevice.Callback() {
            @Override
            public void callback(Object dictionary) {
                // A new applicationRun request is built only when the device callback gives an
                // MRGSMap; that map becomes the POST body, with the app fields under
                // "application".
                if (dictionary instanceof MRGSMap) {
                    final MRGSMap connectDict = new MRGSMap();
                    final MRGSMap getDict = new MRGSMap(
                            "action", "applicationRun"
                    );
                    connectDict.put("GET", getDict);
                    final MRGSMap postDict = (MRGSMap) dictionary;
                    final MRGSMap sendDict = getSendDictionary();
                    if (isFirstLaunch) {
                        sendDict.put("isFirstLaunch", 1);//send and set 1 in case it's the first launch ever.
                    }
                    postDict.addObject("application", sendDict);
                    connectDict.put("POST", postDict);
                    SelfDiagnostics.core.onApplicationRunRequestCalled();
                    MRGSTransferManager.addToSendingBuffer(connectDict);
                }

            }
        };
        MRGSDevice.getInstance().getSendDictionary(callback);
        return;
    }

    /**
     * Tries the Secure setting, then the System setting, and finally uses ""; with no context
     * nothing changes and the old sessionId stays.
     */
    private void generateNewSessionId() {
        Context context = MRGService.getAppContext();
        if(context != null) {
            String android_id;
            try {
                android_id = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (Exception e1) {
                try {
                    android_id = Settings.System.getString(context.getContentResolver(), "android_id");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    android_id="";
                }
            }
            generateSessionId(android_id);
            MRGSLog.d("generateNewSessionId: " + getSessionId());
        }
    }

    /**
     * Example: a start at 1000 and an exit at 1600 give a session of 600, which is added to both
     * stored totals; _logoutTime then decides whether the next startSession keeps the id.
     */
    void endSession() {

        int timeNow = MRGS.timeUnix();
        int session = timeNow - _sessionStartTime;
        _logoutTime = timeNow;

        // The stored total is read here, not the field, and the field is then overwritten with the
        // new sum.
        _allSessions = MRGS.getUserDefaults(allSessionKey, 0) + session;
        int todaySessions = MRGS.getUserDefaults(todaySessionKey, 0) + session;

        MRGS.setUserDefaults(allSessionKey, _allSessions);
        MRGS.setUserDefaults(todaySessionKey, todaySessions);

        final MRGSMap connectDict = new MRGSMap();
        final MRGSMap getDict = new MRGSMap(
            "action", "applicationExit"
        );

        connectDict.put("GET", getDict);
        final MRGSMap postDict = new MRGSMap();
        postDict.addObject("session", session);
        postDict.addObject("allSession", _allSessions);
        postDict.addObject("todaySession", todaySessions);
        postDict.addObject("application", getSendDictionary());
        connectDict.put("POST", postDict);
        MRGSTransferManager.addToSendingBuffer(connectDict);
        return;
    }

    /**
     * Stored total plus the seconds elapsed in the current session; nothing is written.
     */
    public int getTotalSessionTime() {
        return ( MRGS.getUserDefaults(allSessionKey, 0) + (MRGS.timeUnix() - _sessionStartTime) );
    }

    /**
     * getDictionary builds a fresh map on each call, so removing keys here does not touch any
     * other caller's map.
     */
    private MRGSMap getSendDictionary() {
        final MRGSMap dict = getDictionary();
        dict.remove("applicationVersion");
        dict.remove("applicationBuild");
        return dict;
    }

    // generates unique_session_id from android id
    private void generateSessionId(String android_id) {
        sessionId = MRGS.generateUniqueIdNew(android_id);
        return;
    }

    void dateChange() {
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            // The day is checked again under the lock so that only one thread does the rollover.
            synchronized(this) {
                if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
                    float session = (MRGS.timeUnix() - _sessionStartTime);
                    // Example: 90,000 elapsed seconds is more than 86,400, so nothing is added.
                    if ( session > 60 * 60 * 24 ) {//in case our app hasn't been run for a long time we won't add that long time to session
                        session = 0;
                    }
                    session = ( session < 0 ? 0 : session );//correct for possible clock mishaps
                    // The compound assignment narrows the float back to int.
                    _allSessions += session;
                    // Restarting the clock here means endSession counts only the time since the
                    // rollover.
                    _sessionStartTime = MRGS.timeUnix();
                    MRGS.setUserDefaults(todaySessionKey, 0);
                    MRGS.setUserDefaults(allSessionKey, _allSessions);
                    MRGS.setUserDefaults(currentDayKey, MRGS.day());
                }
            }
        }
        return;
    }

    /**
     * Returns true when the login time falls from 1 day to 8 days after registration, both ends
     * included. Example: registration at 0 gives a window from 86,400 to 691,200, so a login at
     * 100,000 returns true once and then sets the flag.
     */
    boolean isEffectiveRegistration() {

        final String appInfo = MRGS.getUserDefaults(serviceAppKey, null);
        MRGSMap map = loadAppInfo(appInfo);
        if (map != null) {
            if (MRGS.getUserDefaults(effectiveRegAlreadyGiven, false)) {
                return false;
            }
            // This is the login time that registerApplication wrote on the latest launch.
            int loginTime = (Integer) map.get(loginTimeKey);
            int regTime = (Integer) map.get(registerTimeKey);

            int needTime = regTime + (24*3600);
            int endTime = needTime + (24*3600*7);
            if ((loginTime >= needTime) && (loginTime <= endTime)) {
                MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);//in case it's the only time it should be presented as true
                return true;
            }
        }

        return false;
    }


}
