/*
 * Forwards every billing call to a replaceable back end held in one field, so callers can keep a
 * single object while the real store implementation is swapped in later. The back end starts as a
 * BillingStub, and setBase replaces it. Most methods pass straight through. The lifecycle,
 * validation-callback and connection methods forward only when the current back end also
 * implements OnLifecycleListener, OnPurchaseValidationListener or BillingStarter, and otherwise do
 * nothing. isInitialised lets setup code tell whether a real back end has already been installed.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;

import java.util.List;

public final class BillingWrapper extends MRGSBilling implements
        BillingStarter,
        OnLifecycleListener,
        OnPurchaseValidationListener {
    /**
     * The target of every forwarded call. The constructor gives it a stub so that calls made
     * before setup reach an object instead of null.
     */
    private MRGSBilling base;

    public BillingWrapper() {
        this.base = new BillingStub();
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        this.base.autoRestoreTransactions(restore);
    }

    @Override
    public void buyItem(String productId) {
        this.base.buyItem(productId);
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException where
     * the caller assigns the result, not here.
     */
    public <T extends MRGSBilling> T getBase() {
        return (T) this.base;
    }

    @Override
    public String getBillingName() {
        return this.base.getBillingName();
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return this.base.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(final String sku) {
        return this.base.getProductInfo(sku);
    }

    @Override
    public boolean isBillingAvailable(final Context context) {
        return this.base.isBillingAvailable(context);
    }

    /**
     * This is false both for null and for the initial stub, so setup code treats "stub still
     * installed" the same as "nothing installed".
     */
    boolean isInitialised() {
        return this.base != null && !(this.base instanceof BillingStub);
    }

    /**
     * Back ends without lifecycle handling ignore start and stop, so the wrapper can always be
     * notified without checking what it wraps.
     */
    @Override
    public void onStart() {
        if (this.base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) this.base).onStart();
        }
    }

    @Override
    public void onStop() {
        if (this.base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) this.base).onStop();
        }
    }

    @Override
    public void openSubscriptionManager(final Activity activity) {
        this.base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(final String code) {
        this.base.redeemPromoCode(code);
    }

    /**
     * Server validation failures reach the back end only when it listens for them; for other back
     * ends they are dropped silently.
     */
    @Override
    public void requestFail(final int type, final String description, final String sq, final MRGSMap params) {
        if (this.base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) this.base).requestFail(type, description, sq, params);
        }
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.base.requestProductsInfo(request);
    }

    @Override
    public void requestSuccess(final String response, final String sq, final MRGSMap params) {
        if (this.base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) this.base).requestSuccess(response, sq, params);
        }
    }

    @Override
    public void restoreTransaction() {
        this.base.restoreTransaction();
    }

    /**
     * There is no null or type check, and the change takes effect for the very next forwarded
     * call.
     */
    public void setBase(final MRGSBilling base) {
        this.base = base;
    }

    @Override
    public void setDelegate(final MRGSBillingDelegate delegate) {
        this.base.setDelegate(delegate);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        this.base.buyItem(productId, developerPayload);
    }

    @Override
    public void isBillingAvailable(Context c, MRGSBillingAvailableCallback callback) {
        this.base.isBillingAvailable(c,callback);
    }

    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        this.base.buyItem(request);
    }

    /**
     * Called once setup has installed a back end; stubs and back ends that are not BillingStarter
     * skip the connection step.
     */
    @Override
    public void startConnection() {
        if (this.base instanceof BillingStarter) {
            ((BillingStarter) this.base).startConnection();
        }
    }


}
