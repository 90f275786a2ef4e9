/*
 * Forwards every billing call to a replaceable backing billing object. Until setBase is called,
 * calls go to a BillingStub, so the singleton works before a real store implementation is
 * installed. No state is held beyond the backing reference.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

final class MyGameBillingWrapper extends MRGSMyGamesBilling {

    /**
     * The stub default keeps early calls from dereferencing null.
     */
    private MRGSBilling base = new BillingStub();

    @Override
    public void autoRestoreTransactions(boolean isAutoRestore) {
        base.autoRestoreTransactions(isAutoRestore);
    }

    @Override
    public void buyItem(String itemId) {
        base.buyItem(itemId);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String itemId) {
        return base.getProductInfo(itemId);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestProductsInfo(@NonNull MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    /**
     * Replacing the base does not carry over a delegate or settings given to the previous one, so
     * setDelegate and autoRestoreTransactions must be called after setBase to reach the new
     * implementation; passing null makes every later call throw NullPointerException.
     */
    public void setBase(MRGSMyGamesBilling base) {
        this.base = base;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }

    @Override
    public void buyItem(String itemId, String developerPayload) {
        base.buyItem(itemId, developerPayload);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @NonNull MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void buyItem(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }
}
