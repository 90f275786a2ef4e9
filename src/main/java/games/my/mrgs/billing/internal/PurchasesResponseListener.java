/*
 * Callback contract for a purchase update: the store result always, plus a purchase list that may
 * be null.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.PurchaseInfo;

import java.util.List;

public interface PurchasesResponseListener {

    void onPurchasesUpdated(@NonNull BillingResult2 result, @Nullable List<PurchaseInfo> purchaseInfos);
}
