/*
 * Implements MRGSDidomi as a thin layer over the Didomi singleton. setup registers the internal
 * ConsentListener before starting the SDK, the reads ask the SDK for the enabled purposes, and
 * both show methods hold the screen back until the SDK is ready. statusPending ties a screen
 * request to the event that ends it, so the game hears once per screen, even when the user closes
 * it without a change. The game's listener is volatile and read once per notification, so it can
 * be replaced from any thread.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.didomi.MRGSDidomiListener;
import games.my.mrgs.utils.MRGSThreadUtil;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MRGSDidomi over the Didomi SDK. Consent is read from the purposes the user enabled: the agreement
 * is the base purpose "cookies", advertising "select_basic_ads", personalised advertising both
 * "create_ads_profile" and "select_personalized_ads".
 *
 * <p>The MRGSDidomiListener is told once for each screen the game asked for: when the user's choice
 * changes the consent (ConsentChangedEvent), or else when the screen closes (HideNoticeEvent,
 * HidePreferencesEvent), or when the SDK fails to start while a screen waits for it (ErrorEvent), so
 * a game waiting for the status goes on. A consent change without such a screen is told as well.
 */
public final class MRGSDidomiImpl extends MRGSDidomi {

    /**
     * These ids must match the purposes set up for the notice. An id that is not among the enabled
     * purposes reads as false.
     */
    static final String PURPOSE_AGREEMENT = "cookies";
    static final String PURPOSE_ADVERTISING = "select_basic_ads";
    static final String PURPOSE_ADS_PROFILE = "create_ads_profile";
    static final String PURPOSE_PERSONALIZED_ADS = "select_personalized_ads";

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final MRGSDidomiImpl INSTANCE = new MRGSDidomiImpl();

    /**
     * Receives the SDK events that drive statusPending and the game's notification.
     */
    private final EventListener consentListener = new ConsentListener();
    // Set when a notice or preferences screen is asked for, cleared when the listener is told.
    private final AtomicBoolean statusPending = new AtomicBoolean();
    /**
     * volatile, so a listener set on one thread is seen by the SDK callbacks on the main thread.
     */
    private volatile MRGSDidomiListener listener;

    private MRGSDidomiImpl() {
    }

    public static MRGSDidomi getInstance() {
        return INSTANCE;
    }

    @Override
    public void setup(Context context, DidomiInitializeParameters settings) {
        if (context == null || settings == null) {
            MRGSLog.error("MRGSDidomi#setup failed, cause: context or settings is null");
            return;
        }
        // Prefers the application context. The instanceof check then rejects any context that is
        // not an Application, which initialize needs.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!(appContext instanceof Application)) {
            MRGSLog.error("MRGSDidomi#setup failed, cause: no application context");
            return;
        }
        final Didomi didomi = Didomi.getInstance();
        // The listener is added before initialize, so ready or error events raised during start-up
        // reach it.
        didomi.addEventListener(consentListener);
        try {
            didomi.initialize((Application) appContext, settings);
            MRGSLog.d("MRGSDidomi setup, notice: " + settings.noticeId);
        } catch (Exception e) {
            MRGSLog.error("MRGSDidomi#setup failed", e);
        }
    }

    @Override
    public void addEventListener(EventListener listener) {
        if (listener == null) {
            MRGSLog.error("MRGSDidomi#addEventListener failed, cause: listener is null");
            return;
        }
        Didomi.getInstance().addEventListener(listener);
    }

    @Override
    public void setOnDidomiListener(MRGSDidomiListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isConsentRequired() {
        final Didomi didomi = Didomi.getInstance();
        // Before the SDK is ready the answer is true, so a game that checks early still asks for
        // consent.
        if (!didomi.isReady()) {
            MRGSLog.d("MRGSDidomi#isConsentRequired: Didomi is not ready, consent taken as required");
            return true;
        }
        try {
            return didomi.isConsentRequired();
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSDidomi#isConsentRequired failed", e);
            return true;
        }
    }

    @Override
    public boolean hasAcceptedAgreement() {
        return hasEnabledPurposes(PURPOSE_AGREEMENT);
    }

    @Override
    public boolean hasAcceptedAdvertising() {
        return hasEnabledPurposes(PURPOSE_ADVERTISING);
    }

    @Override
    public boolean hasAcceptedPersonalizedAdvertising() {
        // Both purposes must be enabled; containsAll gives false when either one is missing.
        return hasEnabledPurposes(PURPOSE_ADS_PROFILE, PURPOSE_PERSONALIZED_ADS);
    }

    @Override
    public void showNotice(Activity activity) {
        if (activity == null) {
            MRGSLog.error("MRGSDidomi#showNotice failed, cause: activity is null");
            return;
        }
        // Set before the screen is scheduled, so a hide or error event that comes before the
        // screen opens still counts for this request.
        statusPending.set(true);
        // Held weakly, so a screen waiting for the SDK does not keep a finished activity alive. If
        // the activity is gone by then, nothing is shown.
        final WeakReference<Activity> reference = new WeakReference<>(activity);
        // onReady is called on the UI thread, and the SDK runs the callback once it is ready.
        MRGSThreadUtil.runOnUiThread(() -> Didomi.getInstance().onReady(() -> {
            final Activity current = reference.get();
            if (current == null) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: the activity is gone");
                return;
            }
            Didomi.getInstance().showNotice(current);
        }));
    }

    @Override
    public void showPreferences(Activity activity) {
        if (activity == null) {
            MRGSLog.error("MRGSDidomi#showPreferences failed, cause: activity is null");
            return;
        }
        statusPending.set(true);
        final WeakReference<Activity> reference = new WeakReference<>(activity);
        // Same path as showNotice, for the preferences screen.
        MRGSThreadUtil.runOnUiThread(() -> Didomi.getInstance().onReady(() -> {
            final Activity current = reference.get();
            if (current == null) {
                MRGSLog.error("MRGSDidomi#showPreferences failed, cause: the activity is gone");
                return;
            }
            Didomi.getInstance().showPreferences(current);
        }));
    }

    /**
     * Whether the user enabled every one of purposes; false while the SDK is not ready.
     */
    private boolean hasEnabledPurposes(String... purposes) {
        final Didomi didomi = Didomi.getInstance();
        if (!didomi.isReady()) {
            MRGSLog.d("MRGSDidomi: Didomi is not ready, consent not given yet");
            return false;
        }
        try {
            // Every caller passes at least one id. With cookies and select_basic_ads enabled,
            // advertising reads true and personalised ads false, because create_ads_profile is
            // absent.
            return didomi.getEnabledPurposeIds().containsAll(Arrays.asList(purposes));
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSDidomi: consent not read", e);
            return false;
        }
    }

    private void notifyConsentStatus(String reason) {
        MRGSLog.d("MRGSDidomi consent status received: " + reason);
        // Read once into a local, so a setOnDidomiListener(null) on another thread between the
        // check and the call cannot lead to a call on null.
        final MRGSDidomiListener current = listener;
        if (current != null) {
            current.onReceiveConsentStatus();
        }
    }

    private final class ConsentListener extends EventListener {

        @Override
        public void consentChanged(ConsentChangedEvent event) {
            // A change always notifies, with or without a pending screen. It also clears the flag,
            // so the hide event of the same screen does not notify a second time.
            statusPending.set(false);
            notifyConsentStatus("consent changed");
        }

        @Override
        public void hideNotice(HideNoticeEvent event) {
            // compareAndSet lets only one closing event report a pending request, and none reports
            // when no screen was asked for.
            if (statusPending.compareAndSet(true, false)) {
                notifyConsentStatus("notice closed");
            }
        }

        @Override
        public void hidePreferences(HidePreferencesEvent event) {
            if (statusPending.compareAndSet(true, false)) {
                notifyConsentStatus("preferences closed");
            }
        }

        @Override
        public void error(ErrorEvent event) {
            MRGSLog.error("MRGSDidomi: Didomi error: " + event.getErrorMessage());
            // Only an error while the SDK is still not ready ends a pending request, since the
            // waiting screen has not been shown. Errors after the SDK is ready are only logged.
            if (!Didomi.getInstance().isReady() && statusPending.compareAndSet(true, false)) {
                notifyConsentStatus("Didomi failed to start");
            }
        }
    }
}
