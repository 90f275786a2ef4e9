/*
 * Gives lazy, process-wide access to one My.Games billing object, which is always a
 * MyGameBillingWrapper.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    /**
     * Identifier of the Billing service.
     */
    public static final String BILLING_MY_GAMES = "my-games";

    static final String TAG = MRGSMyGamesBilling.class.getSimpleName();

    private static volatile MRGSMyGamesBilling instance;

    /**
     * Get instance of this class
     *
     * @return instance
     */
    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // Double-checked locking: the volatile field plus the second read inside the lock make
        // concurrent first callers share one instance.
        MRGSMyGamesBilling result = instance;
        if (result == null) {
            synchronized (MRGSMyGamesBilling.class) {
                result = instance;
                if (result == null) instance = result = new MyGameBillingWrapper();
            }
        }
        return result;
    }
}
