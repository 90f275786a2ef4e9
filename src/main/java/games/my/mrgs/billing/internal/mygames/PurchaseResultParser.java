/*
 * Turns the purchase JSON reported by the billing page into the JSON that purchase listeners
 * receive. It maps status to a numeric purchaseState and adds the product id and developer payload
 * from the product Bundle. A null return means there was nothing usable.
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Bundle;

import games.my.mrgs.MRGSLog;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseResultParser {
    public static String buildPurchaseResultJson(Bundle productData, String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }
        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }
        try {
            final JSONObject purchaseResultJson = new JSONObject(purchaseResult);

            final String status = purchaseResultJson.optString("status");
            // Only successfulPurchase maps to purchaseState 1; failedPurchase, any other status or
            // a missing one gives 0. Other fields pass through unchanged.
            final boolean isSuccess = "successfulPurchase".equals(status);

            // Заменяем 'status' на 'purchaseState' и добавляем данные продукта.
            purchaseResultJson.put("purchaseState", isSuccess ? 1 : 0);
            // JSONObject.put with a null value removes the key, so a Bundle without
            // developer_payload leaves developerPayload out of the result.
            purchaseResultJson.put("productId", productData.getString("product_id"));
            purchaseResultJson.put("developerPayload", productData.getString("developer_payload"));
            purchaseResultJson.remove("status");

            purchaseResult = purchaseResultJson.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            purchaseResult = null;
        }

        return purchaseResult;
    }
}
