/*
 * Receives the PURCHASES_UPDATED broadcasts sent by MyGamesBillingActivity and turns each into a
 * BillingResult2 plus a purchase list for the PurchasesResponseListener. register attaches a
 * non-exported receiver to the stored context once; broadcasts sent before that reach no receiver.
 * Each broadcast is decoded from its response_code, response_message and inapp_purchase_data
 * extras.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.PurchasesResponseListener;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

final class PurchaseUpdates {
    @NonNull
    private final Context context;
    private final PurchaseReceiver receiver;
    private final PurchasesResponseListener listener;

    /**
     * Read and set only inside the synchronized register, so concurrent calls still register at
     * most once. Nothing in this class clears it.
     */
    private boolean registered;

    PurchaseUpdates(
        @NonNull final Context context,
        @NonNull final PurchasesResponseListener listener
    ) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchaseReceiver();
    }


    synchronized final void register() {
        if (!registered) {
            final IntentFilter filter = new IntentFilter("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; this pairs with the sender's
            // setPackage call.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    private final class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final BillingResult2 result;
            if (intent == null) {
                result = BillingResult2.builder()
                    .setCode(6)
                    .setMessage("An internal error occurred.")
                    .build();
            } else {
                // For the activity's closed-dialog broadcast this gives code 1 with the message
                // "Billing dialog closed.", and no purchase data is attached.
                result = BillingResult2.builder()
                    .setCode(retrieveResultCode(intent))
                    .setMessage(retrieveResultMessage(intent))
                    .build();
            }

            final List<PurchaseInfo> purchases = retrievePurchases(intent);

            // The listener gets null, not an empty list, whenever no valid purchase came with the
            // broadcast, for failures and successes alike.
            listener.onPurchasesUpdated(result, purchases);
        }

        private int retrieveResultCode(@NonNull Intent intent) {
            // The defaults are 6 when there are no extras or the code is not an Integer, and 0
            // when extras exist but lack response_code. For example, a broadcast carrying only
            // inapp_purchase_data counts as success.
            int resultCode = 6;
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            } else {
                final Object responseCode = bundle.get("response_code");
                if (responseCode == null) {
                    resultCode = 0;
                } else if (responseCode instanceof Integer) {
                    resultCode = (int) responseCode;
                } else {
                    MRGSLog.d("BillingHelper#retrieveResultCode: "
                        + "Unexpected type for bundle response code: " + responseCode.getClass().getName());
                }
            }
            return resultCode;
        }

        @NonNull
        private String retrieveResultMessage(@NonNull Intent intent) {
            // An empty string is returned whenever no String message is present, matching the
            // non-null message that BillingResult2 expects.
            String resultMessage = "";
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            } else {
                final Object responseMessage = bundle.get("response_message");
                if (responseMessage != null) {
                    if (responseMessage instanceof String) {
                        resultMessage = (String) responseMessage;
                    } else {
                        MRGSLog.d("BillingHelper#retrieveResultMessage: "
                            + "Unexpected type for message: " + responseMessage.getClass().getName());
                    }
                }
            }
            return resultMessage;
        }

        @Nullable
        private List<PurchaseInfo> retrievePurchases(@NonNull Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return null;
            }
            final PurchaseInfo purchase = retrievePurchase(bundle);
            if (purchase == null) {
                MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
                return null;
            }
            // Each broadcast carries at most one purchase, wrapped in an immutable single-element
            // list.
            return Collections.singletonList(purchase);
        }

        @Nullable
        private PurchaseInfo retrievePurchase(@NonNull Bundle bundle) {
            final String purchaseData = bundle.getString("inapp_purchase_data");
            // Missing or empty data, which is what the activity sends when PurchaseResultParser
            // returned null, yields no purchase. Unparsable JSON is logged and dropped rather than
            // thrown out of onReceive.
            if (purchaseData == null || purchaseData.length() == 0) {
                MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
                return null;
            }

            try {
                return new PurchaseInfo(purchaseData);
            } catch (JSONException e) {
                MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
                return null;
            }
        }
    }
}
