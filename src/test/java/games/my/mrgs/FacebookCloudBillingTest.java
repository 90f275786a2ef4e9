/*
 * Runs the SDK with the Facebook cloud platform selected and checks its billing flow through a
 * recording delegate. A product request is answered from FacebookCloudStandIn's catalog, a
 * purchase of an unpaid item is reported as cancelled, and a paid purchase is sent to the server
 * as a BankCheckReceipt before it succeeds. The seen list grows by one entry per delegate call, so
 * each step waits for the next size.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.gamingservices.cloudgaming.FacebookCloudStandIn;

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
public class FacebookCloudBillingTest {

    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before SdkRun.start, so the billing instance chosen is the cloud one, as the billing
        // name assertion confirms.
        System.setProperty("mrgs.platform", "FACEBOOK_CLOUD");
        SdkRun.start();
    }

    @Test
    public void productsLoadUnpaidBuyIsCancelledPaidBuyIsCheckedAndCompletes() throws Exception {
        MRGSBilling billing = MRGSBilling.getInstance();
        assertEquals("facebook-cloud", billing.getBillingName());
        billing.setDelegate(new BillingRecorder(seen));
        FacebookCloudStandIn.register("gems", "Gems", "100 gems", "0.99", "USD");
        FacebookCloudStandIn.register("vip", "VIP", "No ads", "4.99", "USD");
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems", "cons", 0.99, "USD", "Gems", "100 gems");

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("vip", "noncons");
        // Registered nowhere, so it comes back in the missing list; vip exists only in the cloud
        // catalog and is still listed as a product.
        request.add("unknown", "cons");
        billing.requestProductsInfo(request);
        SdkRun.await(() -> !seen.isEmpty());
        assertEquals("products [gems 0.99 USD cons, vip 4.99 USD noncons] missing [unknown]", seen.get(0));

        MRGSUsers.getInstance().setUserId("player-1");
        billing.buyItem("gems", "unpaid");
        SdkRun.await(() -> seen.size() == 2);
        assertEquals("cancelled gems", seen.get(1));

        FacebookCloudStandIn.markPaid("gems");
        // Paid on both sides: the store lets the purchase through and the server accepts its
        // receipt check.
        SdkRun.server.markPaid("gems");
        billing.buyItem("gems", "paid");
        // The receipt check carries the product id as transactionIdentifier; its transactionId
        // must match the one the delegate's success reports.
        JSONObject check = SdkRun.awaitActions("BankCheckReceipt", 1).get(0).json();
        assertEquals("gems", check.getString("transactionIdentifier"));
        SdkRun.await(() -> seen.size() == 3);
        assertEquals("success gems " + check.getString("transactionId") + " paid", seen.get(2));
        // After success the item is no longer reported as owned at the store.
        assertFalse(FacebookCloudStandIn.isOwned("gems"));
    }
}
