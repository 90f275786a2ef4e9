/*
 * Listener interface through which ad loads, with price and currency, and ad opens are passed on
 * by id.
 */
package games.my.mrgs.internal.advertising;

/**
 * Receives the ad events of the ad networks' modules, passed on by the service.
 */
public interface MRGSAdvertisingProvider {

    void onAdLoaded(double price, String currency, String id);

    void onAdOpen(String id);
}
