/*
 * Forwards billing purchase events by reflection to the optional mob tracking module, so billing
 * never links to it. Each public method packs its arguments and exact parameter types and calls
 * dispatch. dispatch resolves the module class and the public static method of the same name on
 * every call. Any failure is logged and never reaches the billing caller.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Hands the store purchases the billing sees to the mob tracking module (MRGSModules.MOB_TRACKING),
 * which reports them to the install tracker. The module is optional and is looked up by name: when
 * its class is in the application, its public static methods of the same names and parameters as
 * the ones here get the calls; otherwise the purchase is only logged.
 */
public final class MRGSMobTrackingDispatcher {

    private static final String TAG = "MRGSMobTrackingDispatcher";

    private MRGSMobTrackingDispatcher() {
    }

    /**
     * A completed Google Play purchase: the product JSON, the purchase JSON and its signature.
     */
    public static void dispatchPurchase(String skuDetailsJson, String purchaseJson, String signature) {
        dispatch("dispatchPurchase",
                new Class<?>[]{String.class, String.class, String.class},
                new Object[]{skuDetailsJson, purchaseJson, signature});
    }

    /**
     * The store's answer to a purchase flow: its response code and the purchases it carried.
     */
    public static void dispatchPurchaseUpdated(int responseCode, List<?> purchases) {
        // responseCode is boxed for invoke, but the lookup uses int.class, so the target must
        // declare a primitive int parameter.
        dispatch("dispatchPurchaseUpdated",
                new Class<?>[]{int.class, List.class},
                new Object[]{responseCode, purchases});
    }

    private static void dispatch(String method, Class<?>[] types, Object[] args) {
        final Class<?> module;
        try {
            // Looked up on every call, with no caching. A LinkageError is caught too, so a class
            // that is present but cannot load counts as absent.
            module = Class.forName(MRGSModules.MOB_TRACKING.fullName());
        } catch (ClassNotFoundException | LinkageError e) {
            MRGSLog.d(TAG + " " + method + " not dispatched, cause: mob tracking module is not in the application");
            return;
        }
        try {
            // getMethod finds only public methods with exactly these parameter types, and the null
            // receiver requires the method to be static.
            final Method target = module.getMethod(method, types);
            target.invoke(null, args);
        } catch (Throwable t) {
            MRGSLog.error(TAG + " " + method + " failed, cause: " + t);
        }
    }
}
