/*
 * Builds the transaction record that billing reports, either from a Google Play Purchase, from an
 * Amazon PurchaseResponse, or field by field through the setters. The defaults are an empty id, an
 * empty raw result, an empty signature and a quantity of 1. A partly filled transaction therefore
 * returns null only when a setter or factory stored null. The Play factory copies the purchase's
 * own JSON and signature; the Amazon factory writes a small JSON of its own.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store transaction as the billings report it: the store's transaction (order) id, the raw
 * purchase JSON, its signature and the quantity bought. The first-purchase flags are not known on
 * the client and are always false.
 */
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    /**
     * Defaults of the no-argument constructor. An Amazon transaction keeps the empty signature and
     * the quantity of 1, since its factory never sets them.
     */
    private String transactionId = "";
    private String rawPurchaseResult = "";
    private String signature = "";
    private int quantity = 1;

    public BankTransaction() {
    }

    /**
     * A Google Play purchase: the order id, or the purchase token when the purchase has no order
     * id (promo codes, test purchases), its JSON, signature and quantity.
     */
    public static BankTransaction fromPurchase(Purchase purchase) {
        final BankTransaction transaction = new BankTransaction();
        final String orderId = purchase.getOrderId();
        // An empty order id falls back to the purchase token, so the id is filled whenever the
        // purchase has a token.
        transaction.setTransactionId(MRGSStringUtils.isEmpty(orderId) ? purchase.getPurchaseToken() : orderId);
        transaction.setRawPurchaseResult(purchase.getOriginalJson());
        transaction.setSignature(purchase.getSignature());
        // Taken from the purchase, so a purchase of several units reports more than 1.
        transaction.setQuantity(purchase.getQuantity());
        return transaction;
    }

    /**
     * An Amazon purchase: the receipt id is the transaction id; the raw result is a JSON of the
     * receipt id, the sku and the Amazon user id. Amazon receipts carry no signature.
     */
    public static BankTransaction fromPurchase(PurchaseResponse response) {
        final BankTransaction transaction = new BankTransaction();
        final Receipt receipt = response.getReceipt();
        final UserData userData = response.getUserData();
        // Built even when the receipt and user data are missing. With both null, the raw result is
        // "{}" and the id stays "".
        final JSONObject raw = new JSONObject();
        try {
            if (receipt != null) {
                transaction.setTransactionId(receipt.getReceiptId());
                // JSONObject.put drops null values, so a receipt without a sku gives JSON without
                // that key.
                raw.put("receiptId", receipt.getReceiptId());
                raw.put("sku", receipt.getSku());
            }
            if (userData != null) {
                raw.put("userId", userData.getUserId());
            }
        } catch (JSONException e) {
            MRGSLog.error("BankTransaction couldn't write the Amazon receipt, cause: " + e);
        }
        transaction.setRawPurchaseResult(raw.toString());
        return transaction;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Stores the value as given, null included; the empty default is not restored.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public boolean isFirstForApplication() {
        return false;
    }

    @Override
    public boolean isFirstForDevice() {
        return false;
    }

    @Override
    public boolean isFirstForUser() {
        return false;
    }

    @Override
    public String toString() {
        return "BankTransaction{" +
                "transactionId='" + transactionId + '\'' +
                ", quantity=" + quantity +
                ", signature='" + signature + '\'' +
                ", rawPurchaseResult='" + rawPurchaseResult + '\'' +
                '}';
    }
}
