/*
 * Checks the Google Play backend, PlayBillingManager. setUp sets billing version 2 before the
 * first start, checks that this backend was chosen, and loads products through a Recorder
 * delegate. One test checks product details and that a paid buy is confirmed by a
 * payments/android/add request carrying the product, price, payload and user. The other checks
 * that a payload over 255 bytes fails before any store call. Every delegate call goes into calls
 * as a string, which await searches by prefix.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.PlayStoreStandIn;

import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.PlayBillingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

/** The new Google Play backend (PlayBillingManager: ProductDetails, check by payments/android/add). */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {

    /**
     * Server path of the purchase check for this app id; request() looks for it among the recorded
     * requests.
     */
    private static final String PAYMENTS_ADD = "/api/" + SdkRun.APP_ID + "/payments/android/add";

    /**
     * Synchronized because delegate calls add to it while await streams over it under the same
     * lock.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by the products callback and read by the test thread, hence volatile.
     */
    private volatile MRGSBankProductsResponse products;

    @Before
    public void setUp() throws Exception {
        // The preference is seeded only before the first start, while SdkRun.server is still null.
        if (SdkRun.server == null) {
            // An earlier run kept billing version 2 from the remote config in the SDK's user defaults,
            // which the start reads (MRGServiceImpl.recordBillingVersion, MRGSBillingModule.init).
            RuntimeEnvironment.getApplication().getSharedPreferences("MRGSUserDefaults", Context.MODE_PRIVATE)
                    .edit().putInt("MRGSBillingVersionAtFirstRun", 2).commit();
        }
        SdkRun.start();
        // Confirms that the seeded version selected PlayBillingManager behind the BillingWrapper.
        assertTrue(((BillingWrapper) MRGSBilling.getInstance()).getBase() instanceof PlayBillingManager);
        MRGSUsers.getInstance().setUserId("player-2");
        PlayStoreStandIn.registerProduct("gold", "inapp", "$0.99", 990_000, "USD", "Gold", "A pile of gold");
        PlayStoreStandIn.registerProduct("vip", "subs", "$4.99", 4_990_000, "USD", "VIP", "Monthly VIP");
        // The server knows only gold, at 0.99 USD, which the purchase check must report as price.
        SdkRun.server.addProduct(SdkRun.APP_ID, "gold", "cons", 0.99, "USD", "Gold", "A pile of gold");
        MRGSBilling.getInstance().setDelegate(new Recorder());
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("gold", "cons");
        request.add("vip", "subs");
        // "nothing" is registered nowhere, so it must come back as the only invalid item.
        request.add("nothing", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        // Each test starts with the products answer already received.
        await("products");
    }

    @Test
    public void productsComeFromProductDetailsAndPaidPurchaseIsCheckedByPaymentsAdd() throws Exception {
        assertEquals(List.of("nothing"), products.getInvalidItems());
        List<String> loaded = new ArrayList<>();
        for (MRGSBillingProduct p : products.getValidItems()) {
            loaded.add(p.getSku() + " " + p.getType() + " " + p.getPrice() + " " + p.getPriceMicros() + " " + p.getCurrency());
        }
        // Sorted, because the order of the valid items is not fixed.
        Collections.sort(loaded);
        assertEquals(List.of("gold cons $0.99 990000 USD", "vip subs $4.99 4990000 USD"), loaded);

        MRGSBilling.getInstance().buyItem("gold", "chest-1");
        // gold is not marked paid yet, so the first buy is cancelled and carries its payload
        // chest-1.
        await("cancelled gold");

        PlayStoreStandIn.markPaid("gold");
        SdkRun.server.markPaid("gold");
        MRGSBilling.getInstance().buyItem("gold", "chest-2");
        String success = await("success");
        // Polls until the server has recorded a payments/android/add request; request() returns
        // null until it does.
        JSONObject check = SdkRun.await(() -> request(PAYMENTS_ADD));
        assertEquals("success gold " + check.getString("transactionId") + " chest-2", success);
        JSONObject param = check.getJSONArray("productParams").getJSONObject(0);
        assertEquals("gold", param.getString("productId"));
        assertEquals(0.99, param.getDouble("price"), 1e-9);
        assertEquals("chest-2", check.getString("developerPayload"));
        assertEquals("player-2", check.getJSONObject("user").getString("userId"));
    }

    @Test
    public void payloadOver255BytesIsRefusedBeforeTheStore() throws Exception {
        // "é" takes two bytes in UTF-8, so 128 of them make 256 bytes, one over the limit.
        MRGSBilling.getInstance().buyItem("gold", "é".repeat(128)); // 128 characters, 256 bytes
        assertEquals("failed gold 1", await("failed"));
        Thread.sleep(300);
        SdkRun.idle();
        // The wait and idle give any late callback time to arrive. Only the products answer and
        // the failure may appear, so the buy never reached the store.
        assertEquals(List.of("products", "failed gold 1"), calls);
    }

    /**
     * Returns the first recorded call that starts with prefix, or fails listing all calls if none
     * turns up while SdkRun.await waits.
     */
    private String await(String prefix) throws InterruptedException {
        String call = SdkRun.await(() -> {
            synchronized (calls) {
                return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null);
            }
        });
        assertNotNull("no " + prefix + " in " + calls, call);
        return call;
    }

    /**
     * Parses the first recorded request whose path matches exactly, or returns null if there is
     * none yet.
     */
    private static JSONObject request(String path) {
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                if (request.path.equals(path)) {
                    return request.json();
                }
            }
        }
        return null;
    }

    /**
     * Turns each callback into "kind product ..." strings, e.g. "success gold <transactionId>
     * chest-2" or "failed gold 1".
     */
    private final class Recorder implements MRGSBillingDelegate {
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
            calls.add("success " + result.getProductId() + " " + result.getTransaction().getTransactionId()
                    + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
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
