/*
 * Defines the public billing API as a set of abstract operations, and hands out one process-wide
 * instance through lazy creation. That instance is always a BillingWrapper, so the concrete store
 * behind it can be replaced without changing what callers hold. It also provides a final helper
 * that tells the server a purchase was consumed. The helper builds a nested GET/POST request map
 * and queues it on the transfer manager.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.AbstractMap;
import java.util.List;

public abstract class MRGSBilling {
    /**
     * volatile makes the reference written inside the synchronized block visible to threads that
     * read it without the lock in getInstance.
     */
    private static volatile MRGSBilling instance = null;

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_ONE_STORE = "onestore";
    public static final String BILLING_UNKNOWN = "unknown";


    /**
     * Double-checked locking: the fast path reads the field once into a local, and only when it is
     * null does it lock and check again. Two threads racing on the first call therefore still
     * create only one BillingWrapper.
     */
    public static MRGSBilling getInstance() {
        MRGSBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BillingWrapper();
                }
            }
        }
        return localInstance;
    }


    public abstract boolean isBillingAvailable(final Context context);

    abstract public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void autoRestoreTransactions(boolean set);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void buyItem(String productId);

    public abstract void buyItem(String productId, String payload);

    public abstract String getBillingName();

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(final String productId);

    public abstract void openSubscriptionManager(final Activity activity);

    public abstract void redeemPromoCode(final String promoCode);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void restoreTransaction();


    /**
     * Both arguments are required. An empty or null sku or transactionId only logs an error and
     * returns, and nothing is queued.
     */
    public final void notifyMRGSAboutConsume(final String sku, final String transactionId) {
        MRGSLog.function(true);
        if (MRGSStringUtils.isEmpty(sku)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }

        // The request map has three sections: GET carries the action name, POST carries the body
        // fields and SENDING_PARAMS carries delivery flags for the transfer manager.
        MRGSMap requestParams = new MRGSMap();
        AbstractMap<Object, Object> getParams = new MRGSMap();
        getParams.put("action", "BankFinishReceipt");
        requestParams.put("GET", getParams);

        AbstractMap<Object, Object> postParams = new MRGSMap();
        // The sku goes out under the key transactionIdentifier, and the separate transactionId
        // goes under transactionId.
        postParams.put("transactionIdentifier", sku);
        postParams.put("transactionId", transactionId);
        postParams.put("platform", "Android");
        requestParams.put("POST", postParams);

        AbstractMap<Object, Object> sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);

        requestParams.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(requestParams);
    }
}
