package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Samsung's IAP helper library: the result of a completed payment. */
public class PurchaseVo extends BaseVo {

    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String passThroughParam;
    private final String verifyUrl;
    private final String jsonString;

    public PurchaseVo(ProductVo product, String paymentId, String purchaseId, String purchaseDate,
                      String passThroughParam, String verifyUrl) {
        super(product);
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.passThroughParam = passThroughParam;
        this.verifyUrl = verifyUrl;
        this.jsonString = buildJson();
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    /** Where a server checks this purchase with the store. */
    public String getVerifyUrl() {
        return verifyUrl;
    }

    /** The whole purchase as the store sent it, as a JSON string. */
    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return dumpItem() + "\nPaymentId: " + paymentId + "\nPurchaseId: " + purchaseId
                + "\nPurchaseDate: " + purchaseDate + "\nPassThroughParam: " + passThroughParam
                + "\nVerifyUrl: " + verifyUrl;
    }

    @Override
    public String toString() {
        return "PurchaseVo{" + dump().replace('\n', ' ') + '}';
    }

    /**
     * The JSON is assembled here from the fields, whereas Samsung's PurchaseVo keeps the JSON text
     * the store sent.
     */
    private String buildJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("mItemId", getItemId());
            json.put("mItemName", getItemName());
            json.put("mItemPrice", getItemPrice());
            json.put("mItemPriceString", getItemPriceString());
            json.put("mCurrencyCode", getCurrencyCode());
            json.put("mItemDesc", getItemDesc());
            json.put("mType", getType());
            json.put("mConsumableYN", getIsConsumable() ? "Y" : "N");
            json.put("mPaymentId", paymentId);
            json.put("mPurchaseId", purchaseId);
            json.put("mPurchaseDate", purchaseDate);
            json.put("mPassThroughParam", passThroughParam);
            json.put("mVerifyUrl", verifyUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
