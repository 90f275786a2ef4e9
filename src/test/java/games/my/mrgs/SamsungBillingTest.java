/*
 * Runs the billing module in its Samsung configuration against SamsungStoreStandIn and
 * StandInServer. setUp sets the platform and module settings as system properties before
 * SdkRun.start, which acts only once per JVM, and confirms that Samsung billing was chosen. The
 * test then loads products, tries a purchase the store has not marked paid (reported as
 * cancelled), marks it paid at both the store and the server, buys again and checks the
 * BankCheckReceipt request and the later consumption. Recorder collects what the billing reports:
 * the product response in its own field and every other outcome as one line in calls.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.SamsungStoreStandIn;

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

/** The Samsung build (mrgs.platform=SAMSUNG): the SDK bills through the Samsung store. */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {

    /**
     * A fresh Recorder per test instance; it is set as the billing delegate in setUp.
     */
    private final Recorder delegate = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Must come before SdkRun.start, since start returns at once on any later call and these
        // settings would then never be seen.
        System.setProperty("mrgs.platform", "SAMSUNG");
        System.setProperty("mrgs.moduleSettings", "{\"SamsungBilling\": {\"operationMode\": \"production\"}}");
        SdkRun.start();
        // Fails early if the SDK picked another billing, so the rest of the test really exercises
        // the Samsung path.
        assertEquals(MRGSBilling.BILLING_SAMSUNG, MRGSBilling.getInstance().getBillingName());
        MRGSBilling.getInstance().setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-9");
    }

    @Test
    public void productsLoadAndPaidBuyIsCheckedByServerUnpaidIsCancelled() throws Exception {
        SamsungStoreStandIn.addProduct("gems_100", HelperDefine.PRODUCT_TYPE_ITEM, true, 0.99, "USD", "Gems", "100 gems");
        SamsungStoreStandIn.addProduct("vip_month", HelperDefine.PRODUCT_TYPE_SUBSCRIPTION, false, 4.99, "USD", "VIP", "VIP month");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // unknown_pack is not in the store, so it is left out of the valid items; the type label
        // given here, "cons" or "subs", is what getType returns.
        request.add(List.of("gems_100", "unknown_pack"), "cons");
        request.add("vip_month", "subs");
        MRGSBilling.getInstance().requestProductsInfo(request);
        MRGSBillingEntities.MRGSBankProductsResponse products = SdkRun.await(() -> delegate.products);
        // TreeMap orders entries by SKU, so the string comparison does not depend on the order of
        // the response.
        TreeMap<String, String> loaded = new TreeMap<>();
        for (MRGSBillingProduct product : products.getValidItems()) {
            loaded.put(product.getSku(), product.getPrice() + " " + product.getPriceMicros() + " " + product.getType());
        }
        // priceMicros is the price times one million: 0.99 gives 990000 and 4.99 gives 4990000,
        // and the formatted price carries the currency sign.
        assertEquals("{gems_100=$0.99 990000 cons, vip_month=$4.99 4990000 subs}", loaded.toString());

        // The store has not marked this item paid yet, so the purchase ends as cancelled and the
        // server is never asked.
        MRGSBilling.getInstance().buyItem("gems_100", "order-1");
        SdkRun.await(() -> delegate.calls.size() == 1);
        assertEquals("cancelled gems_100", delegate.calls.get(0));

        // Both sides are marked: the store so the payment completes, and the server so the receipt
        // check accepts it.
        SamsungStoreStandIn.markPaid("gems_100");
        SdkRun.server.markPaid("gems_100");
        MRGSBilling.getInstance().buyItem("gems_100", "order-2");
        SdkRun.await(() -> delegate.calls.size() == 2);
        // The receipt check carries the payment id as transactionId and the purchase id as
        // transactionReceipt; both are read back for the later assertions.
        JSONObject check = SdkRun.awaitActions("BankCheckReceipt", 1).get(0).json();
        String paymentId = check.getString("transactionId");
        String purchaseId = check.getString("transactionReceipt");
        // The developer payload order-2 comes back in the success result, and its transaction id
        // matches the one sent for checking.
        assertEquals("succeeded gems_100 order-2 " + paymentId, delegate.calls.get(1));
        assertEquals("samsung", check.getString("billing"));
        assertEquals(SamsungStoreStandIn.VERIFY_URL + purchaseId, check.getString("verifyUrl"));
        assertEquals(0.99, check.getJSONObject("product").getDouble("price"), 1e-9);
        assertEquals("USD", check.getJSONObject("product").getString("localeIdentifier"));
        // The purchase is consumed only after the successful check, which happens asynchronously,
        // hence the wait.
        assertTrue(SdkRun.await(() -> SamsungStoreStandIn.isConsumed(purchaseId)));
    }

    /** Records what the billing tells the game, one line per purchase outcome. */
    private static final class Recorder implements MRGSBillingDelegate {
        final List<String> calls = new ArrayList<>();
        /**
         * Kept apart from calls so waiting for products does not change the call count the
         * purchase steps wait on; await polls until it is non-null.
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
            calls.add("failed " + result.getProductId() + " " + result.getError().getErrorText());
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("cancelled " + result.getProductId());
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
