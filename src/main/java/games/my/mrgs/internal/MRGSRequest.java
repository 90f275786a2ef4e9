/*
 * Subclasses fill the three protected maps in their constructors and chained setters, and each
 * setter returns the same request. The receipt check sets its action, platform and sending flags
 * at construction. After that, product details go into a nested map that is already in the
 * payload, and purchase identifiers go straight into the payload. Store-specific purchase data
 * goes only into the client-side map, which the transfer manager never puts into the HTTP request.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

/**
 * Base of the requests sent through MRGSTransferManager. build() gives the map it takes: "GET"
 * (with the "action"), "POST" (the payload) and "SENDING_PARAMS" (kept on the client and handed
 * back to the delegates).
 */
public class MRGSRequest {

    /**
     * The transfer manager reads the action from here to choose the delegates, and it URL-encodes
     * every entry into the query.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    /**
     * These values are not sent. The delegates get them back inside the built request, which is
     * how values such as PAYMENT_STAT_ONLY reach the reply handling.
     */
    protected final MRGSMap mSendingParams = new MRGSMap();

    protected MRGSRequest() {
    }

    /**
     * Each call returns a new outer map, and the transfer manager finds the parts by exactly these
     * three keys.
     */
    public MRGSMap build() {
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject(MRGSDefine.J_POST, mPost)
                .addObject(MRGSDefine.J_SENDING_PARAMS, mSendingParams);
    }

    @Override
    public String toString() {
        return build().toString();
    }

    /**
     * Asks the server to check a store receipt. The sku goes out as the GET "sq", which the reply
     * echoes; paymentStatOnly marks a request whose reply needs no billing callback.
     */
    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * The constructor puts this map into the payload under "product", and the setters write
         * into this same map later, so they can be called in any order.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            mGet.put(MRGSDefine.J_ACTION, MRGSDefine.BILLING_ACTION_CHECK);
            mPost.put("platform", "Android");
            mPost.put("product", product);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        /**
         * The string overload writes the same "price" key but leaves localeIdentifier as it was.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("localeIdentifier", currency);
            return this;
        }

        /**
         * The store's formatted price, sent when no number and currency are known.
         */
        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        /**
         * Offers are appended in call order. For example, addOfferPrice(0.99, "USD") then
         * addOfferPrice("$1.99") gives offers [{price 0.99, localeIdentifier USD}, {price
         * "$1.99"}].
         */
        public BankCheckReceipt addOfferPrice(double price, String currency) {
            return addOffer(new MRGSMap("price", price).addObject("localeIdentifier", currency));
        }

        public BankCheckReceipt addOfferPrice(String price) {
            return addOffer(new MRGSMap("price", price));
        }

        /**
         * The "offers" list is created only with the first offer, so a request with no offers has
         * no "offers" key. The cast holds because only this method writes that key.
         */
        private BankCheckReceipt addOffer(MRGSMap offer) {
            MRGSList offers = (MRGSList) product.get("offers");
            if (offers == null) {
                offers = new MRGSList();
                product.put("offers", offers);
            }
            offers.add(offer);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * One sku fills three places: productIdentifier in the product, transactionIdentifier in
         * the payload and "sq" in the query. For example, "gems_100" appears in all three.
         */
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            mPost.put("transactionIdentifier", sku);
            mGet.put("sq", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put(MRGSDefine.J_TRANSACTION_RECEIPT, receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put(MRGSDefine.J_TRANSACTION_ID, transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            mPost.put(MRGSDefine.J_DEVELOPER_PAYLOAD, payload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put(MRGSDefine.QUANTITY, quantity);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put(MRGSDefine.J_USER_ID, userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * Kept on the client: the product details, the purchase and its signature as Google gave
         * them.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String skuDetailsJson, String purchaseJson, String signature) {
            mSendingParams.put(MRGSDefine.GOOGLE_ITEM, skuDetailsJson);
            mSendingParams.put(MRGSDefine.GOOGLE_DATA, purchaseJson);
            mSendingParams.put(MRGSDefine.GOOGLE_SIGNATURE, signature);
            return this;
        }

        public BankCheckReceipt setOneStorePurchaseInfo(String productId, String orderId, String type, String priceMicros, String currency) {
            mSendingParams.put(MRGSDefine.ONESTORE_ITEM, storeItem(productId, orderId, type, priceMicros, currency));
            return this;
        }

        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String orderId, String type, int priceMicros, String currency) {
            mSendingParams.put(MRGSDefine.HUAWEI_ITEM, storeItem(productId, orderId, type, priceMicros, currency));
            return this;
        }

        /**
         * Both store-item setters share this layout. priceMicros is typed Object so that one
         * store's String and the other's int go in unchanged under "price_amount_micros".
         */
        private static MRGSMap storeItem(String productId, String orderId, String type, Object priceMicros, String currency) {
            return new MRGSMap()
                    .addObject(MRGSDefine.J_PRODUCT_ID, productId)
                    .addObject("transaction_id", orderId)
                    .addObject("price_amount_micros", priceMicros)
                    .addObject("price_currency_code", currency)
                    .addObject("type", type);
        }
    }
}
