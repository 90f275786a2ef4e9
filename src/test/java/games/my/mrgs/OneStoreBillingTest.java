/*
 * Checks purchases through the ONESTORE platform against OneStoreStandIn and the SdkRun server.
 * The test loads products with one unknown SKU, makes an unpaid buy that ends as cancelled, then a
 * paid buy. The paid buy is checked with BankCheckReceipt and completes, after which the product
 * is no longer owned.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gaa.sdk.iap.OneStoreStandIn;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingTest {

    /**
     * A concurrent list, because the test polls it while BillingRecorder adds each delegate call
     * as one string.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The property is set before SdkRun.start so the SDK picks the onestore backend, which the
        // first assert confirms.
        System.setProperty("mrgs.platform", "ONESTORE");
        SdkRun.start();
    }

    @Test
    public void productsLoadUnpaidBuyIsCancelledPaidBuyIsCheckedAndCompletes() throws Exception {
        MRGSBilling billing = MRGSBilling.getInstance();
        assertEquals("onestore", billing.getBillingName());
        billing.setDelegate(new BillingRecorder(seen));
        OneStoreStandIn.register("gems", "inapp", "1000", 1_000_000_000L, "KRW", "Gems");
        OneStoreStandIn.register("pass", "subscription", "5000", 5_000_000_000L, "KRW", "Monthly pass");
        // Only gems is known to the server; the products answer is built from the store's data, so
        // pass still loads.
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems", "cons", 1000, "KRW", "Gems", "");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("pass", "subs");
        request.add("unknown", "cons");
        billing.requestProductsInfo(request);
        SdkRun.await(() -> !seen.isEmpty());
        // unknown is reported as missing, while gems and pass come back with their store prices
        // and their requested types cons and subs.
        assertEquals("products [gems 1000 \u20a9 KRW cons, pass 5000 \u20a9 KRW subs] missing [unknown]", seen.get(0));

        MRGSUsers.getInstance().setUserId("player-1");
        // gems is not marked paid yet, so this buy must end as "cancelled gems" with no receipt
        // check.
        billing.buyItem("gems", "unpaid");
        SdkRun.await(() -> seen.size() == 2);
        assertEquals("cancelled gems", seen.get(1));

        OneStoreStandIn.markPaid("gems");
        // The product has to be marked paid in both the store and the server for the buy to pass
        // the receipt check.
        SdkRun.server.markPaid("gems");
        billing.buyItem("gems", "paid");
        // The receipt check names the product in transactionIdentifier, and its transactionId is
        // what the success callback must report.
        JSONObject check = SdkRun.awaitActions("BankCheckReceipt", 1).get(0).json();
        assertEquals("gems", check.getString("transactionIdentifier"));
        SdkRun.await(() -> seen.size() == 3);
        assertEquals("success gems " + check.getString("transactionId") + " paid", seen.get(2));
        // After success the consumable is consumed, so the store no longer lists it as owned.
        assertFalse(OneStoreStandIn.isOwned("gems"));
    }
}
