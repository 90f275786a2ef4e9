/*
 * Tests the Google Play billing path against PlayStoreStandIn for the store and the local server
 * for receipt checks, analytics and history uploads. setUp registers every product in PRODUCTS on
 * both sides, then requests their info and waits for the answer, so each test starts with a loaded
 * catalog. Delegate calls are recorded by Recorder as one line each, and the helpers search the
 * server's recorded requests. paid marks an item paid on both sides; marking it at the store alone
 * makes the server reject the receipt.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProxyBillingActivity;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

/** The Google Play backend of the default choice (GoogleBilling: SkuDetails, receipt check by BankCheckReceipt). */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    /** id, SDK type, Play type, price. */
    private static final Object[][] PRODUCTS = {
            {"gold", "cons", "inapp", 0.99}, {"potion", "cons", "inapp", 1.99}, {"ruby", "cons", "inapp", 2.99},
            {"gem", "cons", "inapp", 3.99}, {"coin", "cons", "inapp", 0.49}, {"sword", "noncons", "inapp", 5.99},
            {"vip", "subs", "subs", 4.99}, {"club", "subs", "subs", 6.99}, {"club_plus", "subs", "subs", 9.99},
            {"pass", "subs", "subs", 2.49},
    };

    /**
     * JUnit builds a new test instance per test, so recorded calls never carry over between tests.
     */
    private final Recorder delegate = new Recorder();

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
        // Set before any purchase; receipt checks carry it as userId.
        MRGSUsers.getInstance().setUserId("player-1");
        for (Object[] p : PRODUCTS) {
            double price = (Double) p[3];
            // Micros are the price times a million, rounded: 0.99 gives 990000, the value the
            // products test expects, shown as $0.99.
            PlayStoreStandIn.registerProduct((String) p[0], (String) p[2], String.format("$%.2f", price),
                    Math.round(price * 1_000_000), "USD", p[0] + " title", p[0] + " description");
            // The server spells the non-consumable type non-cons where the SDK request uses
            // noncons.
            SdkRun.server.addProduct(SdkRun.APP_ID, (String) p[0], "noncons".equals(p[1]) ? "non-cons" : (String) p[1],
                    price, "USD", p[0] + " title", p[0] + " description");
        }
        MRGSBilling.getInstance().setDelegate(delegate);
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        for (Object[] p : PRODUCTS) {
            request.add((String) p[0], (String) p[1]);
        }
        // Known to neither side, so it must come back as invalid.
        request.add("nothing", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        // Waiting here makes the loaded catalog a precondition of every test.
        delegate.await("products");
    }

    @Test
    public void productsOfBothTypesArriveWithPricesAndUnknownIdIsInvalid() {
        MRGSBankProductsResponse response = delegate.products;
        assertEquals(List.of("nothing"), response.getInvalidItems());
        MRGSBillingProduct gold = find(response, "gold");
        MRGSBillingProduct vip = find(response, "vip");
        assertEquals("cons $0.99 990000 USD gold title", describe(gold));
        assertEquals("subs $4.99 4990000 USD vip title", describe(vip));
        // All ten registered products are valid; only "nothing" is invalid.
        assertEquals(PRODUCTS.length, response.getValidItems().size());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndPaidOneIsCheckedByTheServerAndCompletes() throws Exception {
        MRGSBilling.getInstance().buyItem("gold", "chest-1");
        // The store cancels an item not marked paid, and no receipt check reaches the server for
        // it.
        assertEquals("cancelled gold chest-1", delegate.await("cancelled"));
        assertTrue(receiptChecks("gold").isEmpty());

        paid("gold");
        MRGSBilling.getInstance().buyItem("gold", "chest-2");
        String success = delegate.await("success");
        JSONObject check = receiptChecks("gold").get(0).json();
        // The success carries the same transaction id the SDK sent for checking, together with its
        // payload.
        assertEquals("success gold " + check.getString("transactionId") + " chest-2", success);
        assertTrue(check.getString("transactionId").startsWith("GPA."));
        assertEquals("chest-2", check.getString("developerPayload"));
        assertEquals(0.99, check.getJSONObject("product").getDouble("price"), 1e-9);
        assertEquals("player-1", check.getString("userId"));
    }

    @Test
    public void restoreListsTheOwnedPurchaseWithoutCheckingItAgain() throws Exception {
        paid("sword");
        MRGSBilling.getInstance().buyItem("sword", "");
        String bought = delegate.await("success sword");

        MRGSBilling.getInstance().restoreTransaction();
        delegate.await("restoreCompleted");
        // The restored purchase comes through the same success callback, so its line appears twice
        // while the server saw only the first receipt check.
        assertEquals(2, Collections.frequency(delegate.calls, bought));
        assertEquals(1, receiptChecks("sword").size());
    }

    @Test
    public void closePaymentSendsBankFinishReceipt() throws Exception {
        // Sends the closing of a consumed purchase to the server: transactionIdentifier carries
        // the product and transactionId the order.
        MRGSBilling.getInstance().notifyMRGSAboutConsume("gold", "GPA.77");
        JSONObject finish = SdkRun.awaitActions("BankFinishReceipt", 1).get(0).json();
        assertEquals("gold", finish.getString("transactionIdentifier"));
        assertEquals("GPA.77", finish.getString("transactionId"));
    }

    @Test
    public void validatedPurchaseSubscriptionAndTrialAreReportedToAnalytics() throws Exception {
        paid("potion");
        MRGSBilling.getInstance().buyItem("potion", "");
        delegate.await("success potion");
        // Validated purchases are reported as custom analytics events, matched here by event name
        // and by the product id under the given key.
        JSONObject purchase = awaitAnalytics("af_purchase", "af_content_id", "potion");
        assertEquals(1.99, purchase.getDouble("af_revenue"), 1e-9);
        assertEquals("USD", purchase.getString("af_currency"));
        assertTrue(purchase.getString("af_order_id").startsWith("GPA."));

        paid("vip");
        MRGSBilling.getInstance().buyItem("vip", "");
        delegate.await("success vip");
        assertEquals(4.99, awaitAnalytics("af_subscribe", "af_subscription_id", "vip").getDouble("af_revenue"), 1e-9);

        paid("pass");
        // Marked as a trial on the server, the subscription is reported as af_start_trial with
        // zero revenue and no af_subscribe.
        SdkRun.server.markTrial("pass");
        MRGSBilling.getInstance().buyItem("pass", "");
        delegate.await("success pass");
        assertEquals(0.0, awaitAnalytics("af_start_trial", "af_subscription_id", "pass").getDouble("af_revenue"), 1e-9);
        assertNull(analytics("af_subscribe", "af_subscription_id", "pass"));
    }

    @Test
    public void paidPurchaseIsSentAsHistoryPurchaseWhenTheBillingScreenResumes() throws Exception {
        paid("ruby");
        MRGSBilling.getInstance().buyItem("ruby", "");
        delegate.await("success ruby");
        // Right after the purchase there is no history upload; it only appears after the resume
        // below.
        assertNull(find("/api/" + SdkRun.APP_ID + "/payments/android/add", "ruby"));

        // Robolectric gives each test an Application of its own; on a device the SDK's lifecycle
        // callbacks are on the one Application, so they see the billing screen too.
        Application application = RuntimeEnvironment.getApplication();
        // Registered only when the SDK's Application differs from this test's, so the callbacks
        // are never added twice.
        if (application != MRGService.getAppContext()) {
            application.registerActivityLifecycleCallbacks((MRGServiceImpl) MRGService.getInstance());
        }
        // The billing screen covers the game while the store's flow runs, then the game comes back.
        SdkRun.controller.pause();
        Robolectric.buildActivity(ProxyBillingActivity.class).setup().pause().stop().destroy();
        // Resuming the game after the billing screen is gone is the step that leads to the upload
        // awaited below.
        SdkRun.controller.resume();

        // find gives null until the upload appears, so the wait polls until then.
        JSONObject history = SdkRun.await(() -> find("/api/" + SdkRun.APP_ID + "/payments/android/add", "ruby"));
        assertNotNull(history);
        assertEquals("player-1", history.getJSONObject("user").getString("userId"));
        assertFalse(history.getBoolean("isSubscription"));
    }

    @Test
    public void serverRejectionFailsWithCode5AndUnreachableServerWithCode6() throws Exception {
        PlayStoreStandIn.markPaid("gem"); // paid at the store, not on the server
        MRGSBilling.getInstance().buyItem("gem", "");
        assertEquals("failed gem 5", delegate.await("failed"));

        paid("coin");
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        // Port 1 on localhost normally refuses connections, so the receipt check reaches no
        // server.
        host.setHost("http://localhost:1/");
        try {
            MRGSBilling.getInstance().buyItem("coin", "");
            assertEquals("failed coin 6", delegate.await("failed coin"));
        } finally {
            // Done in finally, so the SDK instance gets the test server's address back even when
            // the assertion fails.
            host.setHost(SdkRun.server.host());
        }
    }

    @Test
    public void subscriptionChangeReplacesTheOldSubscriptionAtTheStore() throws Exception {
        paid("club");
        paid("club_plus");
        MRGSBilling.getInstance().buyItem("club", "");
        delegate.await("success club");

        MRGSBankPurchaseRequest change = new MRGSBankPurchaseRequest("club_plus", "upgrade");
        // Naming the old subscription makes this a replacement; afterwards restore lists club_plus
        // and no longer club.
        change.setOldSubscriptionId("club");
        MRGSBilling.getInstance().buyItem(change);
        delegate.await("success club_plus");

        // Only delegate calls after this mark come from the restore, so the earlier purchase lines
        // are left out.
        int before = delegate.calls.size();
        MRGSBilling.getInstance().restoreTransaction();
        delegate.await("restoreCompleted");
        List<String> restored = delegate.calls.subList(before, delegate.calls.size());
        assertTrue(restored.toString(), restored.stream().anyMatch(c -> c.startsWith("success club_plus ")));
        // The trailing space keeps "success club_plus" lines from matching the check for club.
        assertFalse(restored.toString(), restored.stream().anyMatch(c -> c.startsWith("success club ")));
    }

    private static void paid(String sku) {
        PlayStoreStandIn.markPaid(sku);
        SdkRun.server.markPaid(sku);
    }

    /**
     * Receipt checks are told apart by their sq parameter, which holds the product id.
     */
    private static List<StandInServer.Request> receiptChecks(String sku) {
        List<StandInServer.Request> found = new ArrayList<>();
        for (StandInServer.Request request : SdkRun.server.actions("BankCheckReceipt")) {
            if (sku.equals(request.params.get("sq"))) {
                found.add(request);
            }
        }
        return found;
    }

    /** The customParams of the analytics event whose key names productId. */
    private static JSONObject awaitAnalytics(String event, String key, String productId) throws InterruptedException {
        JSONObject params = SdkRun.await(() -> analytics(event, key, productId));
        assertNotNull("no " + event + " of " + productId, params);
        return params;
    }

    private static JSONObject analytics(String event, String key, String productId) {
        // Holding the list's lock keeps the server from adding a request during the scan.
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                JSONObject body = request.json();
                if (request.path.equals("/api/" + SdkRun.APP_ID + "/event/custom/")
                        && event.equals(body.optString("eventName"))
                        && productId.equals(body.optJSONObject("customParams").optString(key))) {
                    return body.optJSONObject("customParams");
                }
            }
        }
        return null;
    }

    /** The first request to path (whose productParams name productId, when given). */
    private static JSONObject find(String path, String productId) {
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                JSONObject body = request.json();
                // With a null productId any request to path matches; otherwise the first
                // productParams entry must name it.
                if (request.path.equals(path) && (productId == null || body.optJSONArray("productParams") != null
                        && productId.equals(body.optJSONArray("productParams").optJSONObject(0).optString("productId")))) {
                    return body;
                }
            }
        }
        return null;
    }

    private static MRGSBillingProduct find(MRGSBankProductsResponse response, String sku) {
        for (MRGSBillingProduct product : response.getValidItems()) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        // Fails the test with the list of valid products when the sku is not among them.
        throw new AssertionError("no " + sku + " in " + response.getValidItems());
    }

    private static String describe(MRGSBillingProduct p) {
        // One line per product, for example "cons $0.99 990000 USD gold title".
        return p.getType() + " " + p.getPrice() + " " + p.getPriceMicros() + " " + p.getCurrency() + " " + p.getTitle();
    }

    /** Records what the billing delegate receives, one line per call. */
    private static final class Recorder implements MRGSBillingDelegate {
        /**
         * Written by the delegate callbacks and read by the test while it waits.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by the products callback and read by the test once "products" has been recorded.
         */
        volatile MRGSBankProductsResponse products;

        /** Waits for the first call starting with prefix and returns it. */
        String await(String prefix) throws InterruptedException {
            // Matching by prefix lets a caller wait for any call of a kind ("failed") or for one
            // product's ("failed coin"). The first match wins, so an earlier line with the same
            // prefix is returned again.
            String call = SdkRun.await(() -> {
                // Streaming a synchronized list needs its own lock held.
                synchronized (calls) {
                    return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null);
                }
            });
            assertNotNull("no " + prefix + " in " + calls, call);
            return call;
        }

        @Override
        public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
            products = response;
            calls.add("products");
        }

        @Override
        public void onReceiveProductsError(MRGSBankProductsResponse response) {
            calls.add("productsError " + response.getError().getErrorCode());
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
            // The line holds product, transaction id and payload in that order, as in "success
            // gold <id> chest-2".
            calls.add("success " + result.getProductId() + " " + result.getTransaction().getTransactionId()
                    + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
            // The line ends with the error code, as in "failed gem 5".
            calls.add("failed " + result.getProductId() + " " + result.getError().getErrorCode());
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
            calls.add("cancelled " + result.getProductId() + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
            calls.add("pending " + result.getProductId());
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            calls.add("restoreCompleted");
        }
    }
}
