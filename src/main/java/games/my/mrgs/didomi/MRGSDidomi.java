/*
 * Public entry to the Didomi consent module. Games reach it only through getInstance, which hands
 * back the one MRGSDidomiImpl. The expected order is addEventListener and setOnDidomiListener,
 * then setup, then the consent reads and the screens. Reads made before the SDK is ready return
 * the not-ready defaults, and screens asked for early wait until it is ready.
 */
package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.EventListener;

/**
 * Consent through the Didomi SDK: sets it up, shows its notice and preferences and tells the game
 * what the user agreed to. Until the SDK is ready consent is taken as required and not given.
 */
public abstract class MRGSDidomi {

    /**
     * Protected, so instances come only from subclasses; games use getInstance.
     */
    protected MRGSDidomi() {
    }

    /**
     * The module's single instance.
     */
    public static MRGSDidomi getInstance() {
        return MRGSDidomiImpl.getInstance();
    }

    /**
     * Starts the Didomi SDK with settings; it becomes ready (or fails) later, which the listeners
     * added with addEventListener learn through their ready (or error) event. Add them first.
     */
    public abstract void setup(Context context, DidomiInitializeParameters settings);

    /**
     * listener gets every event of the Didomi SDK on the main thread.
     */
    public abstract void addEventListener(EventListener listener);

    /**
     * listener is told when a consent status is received; null stops telling.
     */
    public abstract void setOnDidomiListener(MRGSDidomiListener listener);

    /**
     * Whether this user must be asked for consent; true while the SDK is not ready.
     */
    public abstract boolean isConsentRequired();

    /**
     * Whether the user agreed to the notice's base purpose, storing and reading information on the
     * device ("cookies").
     */
    public abstract boolean hasAcceptedAgreement();

    /**
     * Whether the user agreed to basic ads ("select_basic_ads").
     */
    public abstract boolean hasAcceptedAdvertising();

    /**
     * Whether the user agreed to personalised ads: building an ads profile ("create_ads_profile")
     * and choosing ads by it ("select_personalized_ads").
     */
    public abstract boolean hasAcceptedPersonalizedAdvertising();

    /**
     * Shows the consent notice over activity, once the SDK is ready; when the user has answered or
     * closed it, the MRGSDidomiListener is told.
     */
    public abstract void showNotice(Activity activity);

    /**
     * Shows the consent preferences over activity, once the SDK is ready; when the user has saved
     * or closed them, the MRGSDidomiListener is told.
     */
    public abstract void showPreferences(Activity activity);
}
