package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

/**
 * Static entry points. Both log an error before init but still go on.
 */
public class MRGSAdverts {

    private MRGSAdverts() {
    }

    /**
     * getMRGSAdvertising
     * @return default advert instance
     */
    public static MRGSAdvert getDefault() {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }
        // Index 0 is the advert created during module init.
        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }

    /**
     * createMRGSAdvertising
     * @param videoOnly true for an ad that takes video campaigns only
     * @return new advert instance registered in the module
     */
    public static MRGSAdvert newInstance(boolean videoOnly) {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }
        // The new advert's index equals the current count, which matches its position once it is
        // appended.
        MRGSAdvertImpl mrgsAdvertising = new MRGSAdvertImpl(MRGService.getAppContext(), videoOnly, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(mrgsAdvertising);
        return mrgsAdvertising;
    }

}
