/*
 * Callback a game registers with MRGSDidomi.setOnDidomiListener. It carries no data, so the game
 * reads the status it needs after the call.
 */
package games.my.mrgs.didomi;

/**
 * Told when the user's consent status is known after a consent screen: the user made or changed a
 * choice, or closed the notice or the preferences the game opened (the status is then the one stored
 * before). Called on the main thread; the status is read through MRGSDidomi.
 */
public interface MRGSDidomiListener {

    void onReceiveConsentStatus();
}
