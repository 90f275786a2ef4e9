package io.didomi.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the Didomi consent SDK (io.didomi.sdk:android), the consent notice on this device. The
// real SDK loads its notice configuration from Didomi's servers and draws its own notice; neither is
// here, so DidomiStandIn holds what the configuration would say (whether this user must be asked, the
// purposes) and plays the user in front of the notice. initialize becomes ready on the main looper
// (ReadyEvent, then the onReady work); showNotice / showPreferences mark their screen shown, fire
// their event and wait for the user. The user's choices are kept in the application's
// SharedPreferences (DidomiStandIn.STORAGE_NAME), as the real SDK keeps them across launches. Every
// event arrives on the main looper. Members that need the configuration throw IllegalStateException
// before the SDK is ready (the real SDK throws its DidomiNotReadyException).
public class Didomi {

    private static final String TAG = "Didomi";
    private static final String KEY_ENABLED = "enabled_purposes";
    private static final String KEY_DISABLED = "disabled_purposes";

    private static Didomi instance;

    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallables = new ArrayList<>();
    private final Set<String> enabledPurposes = new LinkedHashSet<>();
    private final Set<String> disabledPurposes = new LinkedHashSet<>();
    private SharedPreferences storage;
    private boolean initializing;
    private volatile boolean ready;
    private boolean noticeVisible;
    private boolean preferencesVisible;

    Didomi() {
    }

    public static Didomi getInstance() {
        synchronized (Didomi.class) {
            if (instance == null) {
                instance = new Didomi();
            }
            return instance;
        }
    }

    /** The next getInstance makes a new SDK, as a new process of the application would. */
    static void dropInstance() {
        synchronized (Didomi.class) {
            instance = null;
        }
    }

    /** The current SDK, or null when none was made since the last dropInstance. */
    static Didomi peekInstance() {
        synchronized (Didomi.class) {
            return instance;
        }
    }

    /**
     * Loads the notice configuration and the stored choices; on the main looper the SDK becomes
     * ready (ReadyEvent, then the work given to onReady). A missing API key, or an error the run set
     * with DidomiStandIn.setInitializationError, gives an ErrorEvent instead and the SDK stays not
     * ready (initialize may be called again). A second call while starting or ready is ignored.
     */
    public void initialize(Application application, DidomiInitializeParameters parameters) {
        if (application == null || parameters == null) {
            throw new IllegalArgumentException("Didomi.initialize needs an application and parameters");
        }
        synchronized (lock) {
            if (ready || initializing) {
                Log.w(TAG, "Didomi is already initialized");
                return;
            }
            initializing = true;
        }
        final String error;
        if (parameters.apiKey == null || parameters.apiKey.trim().isEmpty()) {
            error = "Didomi initialization failed: the API key is missing";
        } else {
            error = DidomiStandIn.initializationError();
        }
        final SharedPreferences preferences = application.getSharedPreferences(DidomiStandIn.STORAGE_NAME, Context.MODE_PRIVATE);
        mainHandler.post(() -> {
            if (error != null) {
                synchronized (lock) {
                    initializing = false;
                }
                Log.e(TAG, error);
                final ErrorEvent event = new ErrorEvent(error);
                for (EventListener listener : listeners) {
                    listener.error(event);
                }
                return;
            }
            final List<DidomiCallable> callables;
            synchronized (lock) {
                storage = preferences;
                enabledPurposes.clear();
                enabledPurposes.addAll(preferences.getStringSet(KEY_ENABLED, Collections.emptySet()));
                disabledPurposes.clear();
                disabledPurposes.addAll(preferences.getStringSet(KEY_DISABLED, Collections.emptySet()));
                initializing = false;
                ready = true;
                callables = new ArrayList<>(readyCallables);
                readyCallables.clear();
            }
            Log.d(TAG, "Didomi is ready, notice " + parameters.noticeId);
            final ReadyEvent event = new ReadyEvent();
            for (EventListener listener : listeners) {
                listener.ready(event);
            }
            for (DidomiCallable callable : callables) {
                call(callable);
            }
        });
    }

    /**
     * Runs callable at once when the SDK is ready, otherwise when it becomes ready.
     */
    public void onReady(DidomiCallable callable) {
        if (callable == null) {
            return;
        }
        final boolean now;
        synchronized (lock) {
            now = ready;
            if (!now) {
                readyCallables.add(callable);
            }
        }
        if (now) {
            call(callable);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Adds listener to those that get the SDK's events; a listener already added is not added twice.
     * Listeners may be added before initialize.
     */
    public void addEventListener(EventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Whether this user must be asked for consent (the real SDK tells it from the configuration and
     * the user's country; here DidomiStandIn.setConsentRequired sets it, true by default).
     */
    public boolean isConsentRequired() {
        requireReady();
        return DidomiStandIn.consentRequired();
    }

    /**
     * The purposes the user agreed to. A user who need not be asked (isConsentRequired false) is
     * taken as agreeing to every purpose.
     */
    public Set<String> getEnabledPurposeIds() {
        requireReady();
        if (!DidomiStandIn.consentRequired()) {
            return new LinkedHashSet<>(DidomiStandIn.PURPOSES);
        }
        synchronized (lock) {
            return new LinkedHashSet<>(enabledPurposes);
        }
    }

    /**
     * Shows the consent notice over activity (nothing when it is already shown or activity is null
     * or finishing); ShowNoticeEvent follows, and the notice stays until the user acts on it.
     */
    public void showNotice(Activity activity) {
        requireReady();
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Didomi notice not shown: no activity");
            return;
        }
        synchronized (lock) {
            if (noticeVisible) {
                return;
            }
            noticeVisible = true;
        }
        final ShowNoticeEvent event = new ShowNoticeEvent();
        post(listener -> listener.showNotice(event));
    }

    /**
     * Shows the preferences screen over activity, as showNotice does; ShowPreferencesEvent follows.
     */
    public void showPreferences(Activity activity) {
        requireReady();
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Didomi preferences not shown: no activity");
            return;
        }
        synchronized (lock) {
            if (preferencesVisible) {
                return;
            }
            preferencesVisible = true;
        }
        final ShowPreferencesEvent event = new ShowPreferencesEvent();
        post(listener -> listener.showPreferences(event));
    }

    /**
     * The user agrees to every purpose; true, with a ConsentChangedEvent, when that changed anything.
     */
    public boolean setUserAgreeToAll() {
        requireReady();
        return setUserChoices(new HashSet<>(DidomiStandIn.PURPOSES));
    }

    /**
     * The user refuses every purpose; true, with a ConsentChangedEvent, when that changed anything.
     */
    public boolean setUserDisagreeToAll() {
        requireReady();
        return setUserChoices(Collections.emptySet());
    }

    // ---- the notice's own state, as DidomiStandIn reaches it ----

    /**
     * The user's choice: enabled purposes on, every other purpose off; stored, and a
     * ConsentChangedEvent when it differs from the stored one.
     */
    boolean setUserChoices(Set<String> enabled) {
        final Set<String> newEnabled = new LinkedHashSet<>();
        final Set<String> newDisabled = new LinkedHashSet<>();
        for (String purpose : DidomiStandIn.PURPOSES) {
            (enabled.contains(purpose) ? newEnabled : newDisabled).add(purpose);
        }
        synchronized (lock) {
            if (newEnabled.equals(enabledPurposes) && newDisabled.equals(disabledPurposes)) {
                return false;
            }
            enabledPurposes.clear();
            enabledPurposes.addAll(newEnabled);
            disabledPurposes.clear();
            disabledPurposes.addAll(newDisabled);
            if (storage != null) {
                storage.edit()
                        .putStringSet(KEY_ENABLED, new HashSet<>(newEnabled))
                        .putStringSet(KEY_DISABLED, new HashSet<>(newDisabled))
                        .apply();
            }
        }
        final ConsentChangedEvent event = new ConsentChangedEvent();
        post(listener -> listener.consentChanged(event));
        return true;
    }

    boolean isNoticeVisible() {
        synchronized (lock) {
            return noticeVisible;
        }
    }

    boolean isPreferencesVisible() {
        synchronized (lock) {
            return preferencesVisible;
        }
    }

    /**
     * Closes the preferences screen, then the notice, those that are shown, each with its hide
     * event; false when neither was shown.
     */
    boolean closeScreens() {
        final boolean preferences;
        final boolean notice;
        synchronized (lock) {
            preferences = preferencesVisible;
            notice = noticeVisible;
            preferencesVisible = false;
            noticeVisible = false;
        }
        if (preferences) {
            final HidePreferencesEvent event = new HidePreferencesEvent();
            post(listener -> listener.hidePreferences(event));
        }
        if (notice) {
            final HideNoticeEvent event = new HideNoticeEvent();
            post(listener -> listener.hideNotice(event));
        }
        return preferences || notice;
    }

    private void requireReady() {
        if (!ready) {
            throw new IllegalStateException("Didomi SDK is not ready");
        }
    }

    private void post(Delivery delivery) {
        mainHandler.post(() -> {
            for (EventListener listener : listeners) {
                delivery.deliver(listener);
            }
        });
    }

    private static void call(DidomiCallable callable) {
        try {
            callable.call();
        } catch (Exception e) {
            Log.e(TAG, "Didomi onReady work failed", e);
        }
    }

    private interface Delivery {
        void deliver(EventListener listener);
    }
}
