package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon Appstore on this device (not part of the Amazon SDK): the products a run
 * registers, the signed-in account and the receipts it owns. PurchasingService answers from here.
 * A purchase answers FAILED (the user closed the purchase dialog) unless the run marked the sku
 * paid; then the account gets a new receipt. Fulfilling a consumable's receipt takes it off the
 * account; entitlements and subscriptions stay owned and cannot be bought again.
 */
public final class AmazonStoreStandIn {

    public static final String DEFAULT_USER_ID = "amzn1.account.STANDINUSER";
    public static final String DEFAULT_MARKETPLACE = "US";

    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Set<String> paidSkus = new HashSet<>();
    private static final Map<String, Receipt> ownedReceipts = new LinkedHashMap<>();
    private static final Set<String> reportedReceiptIds = new HashSet<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static String userId = DEFAULT_USER_ID;
    private static String marketplace = DEFAULT_MARKETPLACE;
    private static int receiptCounter;

    private AmazonStoreStandIn() {
    }

    /** Offers a product; a later call with the same sku replaces it. */
    public static synchronized void addProduct(String sku, ProductType type, String price,
                                               String title, String description) {
        if (sku == null || type == null) {
            throw new IllegalArgumentException("sku and type must not be null");
        }
        products.put(sku, new Product(sku, type, price, title, description));
    }

    /** Lets purchases of this sku go through (the user pays) until reset. */
    public static synchronized void markPaid(String sku) {
        paidSkus.add(sku);
    }

    /** Changes the signed-in account (default DEFAULT_USER_ID in DEFAULT_MARKETPLACE). */
    public static synchronized void setUser(String newUserId, String newMarketplace) {
        userId = newUserId;
        marketplace = newMarketplace;
    }

    /** Forgets products, paid marks, receipts and fulfilments, and restores the default account. */
    public static synchronized void reset() {
        products.clear();
        paidSkus.clear();
        ownedReceipts.clear();
        reportedReceiptIds.clear();
        fulfillments.clear();
        userId = DEFAULT_USER_ID;
        marketplace = DEFAULT_MARKETPLACE;
        receiptCounter = 0;
    }

    /** The receipts the account owns, oldest first. */
    public static synchronized List<Receipt> getOwnedReceipts() {
        return new ArrayList<>(ownedReceipts.values());
    }

    /** The skus of the receipts the account owns, oldest first (a sku repeats per receipt). */
    public static synchronized List<String> getOwnedSkus() {
        final List<String> skus = new ArrayList<>();
        for (Receipt receipt : ownedReceipts.values()) {
            skus.add(receipt.getSku());
        }
        return skus;
    }

    /** The last result the app reported for this receipt through notifyFulfillment, or null. */
    public static synchronized FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }

    static synchronized UserData userData() {
        return new UserData(userId, marketplace);
    }

    static synchronized ProductDataResponse productData(RequestId requestId, Set<String> skus) {
        final Map<String, Product> found = new LinkedHashMap<>();
        final Set<String> unavailable = new LinkedHashSet<>();
        for (String sku : skus) {
            final Product product = products.get(sku);
            if (product != null) {
                found.put(sku, product);
            } else {
                unavailable.add(sku);
            }
        }
        // Always SUCCESSFUL here, even when none of the skus is known; the real service can also
        // answer FAILED or NOT_SUPPORTED.
        return new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL,
                found, unavailable);
    }

    static synchronized PurchaseResponse purchase(RequestId requestId, String sku) {
        final UserData user = userData();
        final Product product = products.get(sku);
        if (product == null) {
            return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
        }
        if (product.getProductType() != ProductType.CONSUMABLE && owns(sku)) {
            return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, null);
        }
        if (!paidSkus.contains(sku)) {
            return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, user, null);
        }
        receiptCounter++;
        // Receipt ids here follow a fixed pattern built from the counter and the sku, for example
        // standin-amzn-receipt-1-gems for the first paid purchase of gems; the real store issues
        // its own ids.
        final String receiptId = "standin-amzn-receipt-" + receiptCounter + "-" + sku;
        final Receipt receipt = new Receipt(receiptId, sku, product.getProductType(), new Date());
        ownedReceipts.put(receiptId, receipt);
        return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
    }

    static synchronized PurchaseUpdatesResponse purchaseUpdates(RequestId requestId, boolean reset) {
        final List<Receipt> receipts = new ArrayList<>();
        for (Receipt receipt : ownedReceipts.values()) {
            if (reset || !reportedReceiptIds.contains(receipt.getReceiptId())) {
                receipts.add(receipt);
            }
            reportedReceiptIds.add(receipt.getReceiptId());
        }
        return new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                userData(), receipts);
    }

    static synchronized void fulfill(String receiptId, FulfillmentResult result) {
        final Receipt receipt = ownedReceipts.get(receiptId);
        if (receipt == null) {
            return;
        }
        fulfillments.put(receiptId, result);
        if (result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
            ownedReceipts.remove(receiptId);
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : ownedReceipts.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
