/*
 * Runs the billing facade in the Amazon build against AmazonStoreStandIn and the SDK's
 * StandInServer, and checks that product info, purchase outcomes and the server receipt check all
 * go through the Amazon path. setUp sets the platform property before starting the SDK, then
 * installs the Recorder as delegate and resets the store so each test starts with an empty store.
 * The one test loads products, buys an unpaid item and then a paid one, and finally reads the
 * receipt-check POST that the server recorded. Callbacks arrive asynchronously, so every step
 * waits through SdkRun.await before asserting.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.AmazonStoreStandIn;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import server.StandInServer;

/** The Amazon build (mrgs.platform=AMAZON): the SDK bills through the Amazon Appstore. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {

    /**
     * Shared by the test and the SDK: the SDK writes into it through the delegate callbacks, and
     * the test polls it.
     */
    private final Recorder delegate = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Set before SdkRun.start so the started SDK sees it; the test's first assertion checks
        // the billing name that results.
        System.setProperty("mrgs.platform", "AMAZON");
        SdkRun.start();
        MRGSBilling.getInstance().setDelegate(delegate);
        // This id is what the receipt check later carries as userId, asserted there as "player-7".
        MRGSUsers.getInstance().setUserId("player-7");
        // Runs after start so that products, paid marks and receipts left by another test don't
        // reach this one.
        AmazonStoreStandIn.reset();
    }

    @Test
    public void productsLoadAndPaidBuyIsCheckedByServerUnpaidFails() throws Exception {
        assertEquals(MRGSBilling.BILLING_AMAZON, MRGSBilling.getInstance().getBillingName());
        AmazonStoreStandIn.addProduct("gems_100", ProductType.CONSUMABLE, "$0.99", "Gems", "100 gems");
        AmazonStoreStandIn.addProduct("no_ads", ProductType.ENTITLED, "$2.99", "No ads", "Removes ads");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // unknown_pack is never added to the store, so it must come back as invalid; the list
        // overload tags both SKUs with the same type.
        request.add(List.of("gems_100", "unknown_pack"), "cons");
        request.add("no_ads", "noncons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        // Blocks until onReceiveProductsResponse has stored a response in the Recorder.
        MRGSBillingEntities.MRGSBankProductsResponse products = SdkRun.await(() -> delegate.products);
        // TreeMap sorts by SKU, so the toString comparison doesn't depend on the order the store
        // returns items: gems_100 comes before no_ads.
        TreeMap<String, String> loaded = new TreeMap<>();
        for (MRGSBillingProduct product : products.getValidItems()) {
            loaded.put(product.getSku(), product.getPrice() + " " + product.getType());
        }
        // The type in each entry is the tag given in the request ("cons", "noncons"), not the
        // store's ProductType.
        assertEquals("{gems_100=$0.99 cons, no_ads=$2.99 noncons}", loaded.toString());
        assertEquals(List.of("unknown_pack"), products.getInvalidItems());

        // gems_100 is marked paid neither in the store nor on the server, so this purchase must
        // fail and leave no owned receipt.
        MRGSBilling.getInstance().buyItem("gems_100", "order-1");
        SdkRun.await(() -> delegate.calls.size() == 1);
        assertEquals("failed gems_100 order-1", delegate.calls.get(0));
        assertTrue(AmazonStoreStandIn.getOwnedReceipts().isEmpty());

        // Both sides are marked paid for no_ads: the store then issues a receipt, and only with
        // both marks does this purchase succeed in the test.
        AmazonStoreStandIn.markPaid("no_ads");
        SdkRun.server.markPaid("no_ads");
        MRGSBilling.getInstance().buyItem("no_ads", "order-2");
        SdkRun.await(() -> delegate.calls.size() == 2);
        Receipt receipt = AmazonStoreStandIn.getOwnedReceipts().get(0);
        // The success line ends with the transaction id, which must equal the store receipt id.
        assertEquals("succeeded no_ads order-2 " + receipt.getReceiptId(), delegate.calls.get(1));

        // transactionUser comes from the store's user and userId from MRGSUsers; the two are
        // asserted separately below.
        JSONObject post = receiptCheck(receipt.getReceiptId());
        assertEquals(AmazonStoreStandIn.DEFAULT_USER_ID, post.getString("transactionUser"));
        assertEquals("player-7", post.getString("userId"));
        assertEquals("amazon", post.getString("billing"));
        assertFalse(post.getBoolean("sandbox"));
        // After success the receipt is reported back to the store as FULFILLED.
        assertEquals(FulfillmentResult.FULFILLED, AmazonStoreStandIn.getFulfillment(receipt.getReceiptId()));
    }

    /** The POST of the server's receipt check of the store receipt, or null. */
    private static JSONObject receiptCheck(String receiptId) {
        // Scans BankCheckReceipt actions in arrival order and returns the first whose
        // transactionId matches; if none match, the caller's getString throws.
        for (StandInServer.Request check : SdkRun.server.actions("BankCheckReceipt")) {
            if (receiptId.equals(check.json().optString("transactionId"))) {
                return check.json();
            }
        }
        return null;
    }

    /** Records what the billing tells the game, one line per purchase outcome. */
    static final class Recorder implements MRGSBillingDelegate {
        /**
         * Only purchase outcomes, errors and restore are appended here, so calls.size() counts
         * outcomes and is what the test waits on.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Stays null until the products response arrives; kept apart from calls so that product
         * loading doesn't change the count of outcomes.
         */
        MRGSBillingEntities.MRGSBankProductsResponse products;

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            products = response;
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            calls.add("productsError " + response.getError().getErrorText());
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("succeeded " + result.getProductId() + " " + result.getDeveloperPayload()
                    + " " + result.getTransaction().getTransactionId());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("failed " + result.getProductId() + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("cancelled " + result.getProductId() + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("pending " + result.getProductId());
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            calls.add("restoreCompleted");
        }
    }
}
