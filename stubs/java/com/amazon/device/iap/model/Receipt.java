package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** Stand-in for the Amazon Appstore IAP SDK: the store's record of one purchase. */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        // This stub keeps only id, sku, type and date; the real receipt also tells whether the
        // purchase was cancelled and when.
        this.purchaseDate = new Date(purchaseDate.getTime());
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return new Date(purchaseDate.getTime());
    }

    /** The receipt as JSON: receiptId, sku, itemType and purchaseDate (milliseconds). */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("itemType", productType.name());
            json.put("purchaseDate", purchaseDate.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
