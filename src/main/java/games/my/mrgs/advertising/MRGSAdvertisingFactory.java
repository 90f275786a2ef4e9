/*
 * Static access to ads: either the one shared default instance or a new, independent one.
 */
package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdverts;

/**
 * Gives the SDK's own full-screen ads. The advertising module creates the default one when the
 * service starts.
 */
public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    /**
     * The ad the advertising module created at start.
     */
    public static MRGSAdvert getMRGSAdvertising() {
        return MRGSAdverts.getDefault();
    }

    /**
     * A new ad with its own delegates and campaign.
     *
     * @param videoOnly true for an ad that asks for and accepts video campaigns only
     */
    public static MRGSAdvert createMRGSAdvertising(boolean videoOnly) {
        // Each call makes a separate ad; the factory keeps no reference to it, so the caller must
        // hold on to it.
        return MRGSAdverts.newInstance(videoOnly);
    }
}
