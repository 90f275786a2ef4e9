/*
 * Runs billing on the Huawei platform, using HuaweiStoreStandIn for the store side and
 * SdkRun.server for receipt checks. Products are loaded first through the MRGServiceCpp bridge,
 * then through MRGSBilling with a delegate that writes one line per event into seen. Two purchases
 * follow: one the store never marks paid, and one marked paid in both the store and the server.
 * Each purchase needs pay() to act out the payment screen.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.huawei.hms.iap.HuaweiStoreStandIn;

import engine.NativeCalls;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest {

    /**
     * Written by the delegate and polled by the test thread; a CopyOnWriteArrayList lets both use
     * it at once, and entries are checked by index in arrival order.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Selects the Huawei billing backend, which getBillingName confirms below; it is set
        // before SdkRun.start.
        System.setProperty("mrgs.platform", "HUAWEI");
        SdkRun.start();
    }

    @Test
    public void productsLoadUnpaidBuyIsCancelledPaidBuyIsCheckedAndCompletes() throws Exception {
        MRGSBilling billing = MRGSBilling.getInstance();
        assertEquals("huawei", billing.getBillingName());
        // Prices are in micros: 990_000 becomes the priceValue 0.99 the engine sees, and 4_990_000
        // becomes 4.99.
        HuaweiStoreStandIn.register("gems", 0, "$0.99", 990_000L, "USD", "Gems", "100 gems");
        HuaweiStoreStandIn.register("vip", 1, "$4.99", 4_990_000L, "USD", "VIP", "No ads");
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems", "cons", 0.99, "USD", "Gems", "100 gems");

        // As the engine asks through the bridge: each product reaches it with its price value.
        MRGServiceCpp.init(SdkRun.activity, SdkRun.APP_ID, SdkRun.SECRET);
        MRGServiceCpp.getProductsInfo(new ArrayList<>(List.of(new Pair<>("gems", "cons"), new Pair<>("vip", "noncons"))));
        String engine = String.valueOf(SdkRun.await(() -> NativeCalls.named("onLoadProductsDidFinished").isEmpty()
                ? null : NativeCalls.named("onLoadProductsDidFinished")));
        assertTrue(engine, engine.contains("sku=gems, price=$0.99, title=Gems, type=cons, description=100 gems, priceValue=0.99, currencyCode=USD"));
        assertTrue(engine, engine.contains("sku=vip, price=$4.99, title=VIP, type=noncons, description=No ads, priceValue=4.99"));

        billing.setDelegate(new BillingRecorder(seen));

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        request.add("vip", "noncons");
        // A sku the store does not know comes back in the missing part, not as a product.
        request.add("unknown", "cons");
        billing.requestProductsInfo(request);
        SdkRun.await(() -> !seen.isEmpty());
        assertEquals("products [gems $0.99 USD cons, vip $4.99 USD noncons] missing [unknown]", seen.get(0));

        MRGSUsers.getInstance().setUserId("player-1");
        billing.buyItem("gems", "unpaid");
        pay();
        SdkRun.await(() -> seen.size() == 2);
        assertEquals("cancelled gems", seen.get(1));

        HuaweiStoreStandIn.markPaid("gems");
        // Both sides are marked paid, so the payment goes through and the server accepts the
        // receipt check.
        SdkRun.server.markPaid("gems");
        billing.buyItem("gems", "paid");
        pay();
        JSONObject check = SdkRun.awaitActions("BankCheckReceipt", 1).get(0).json();
        assertEquals("gems", check.getString("transactionIdentifier"));
        SdkRun.await(() -> seen.size() == 3);
        // The success line ties the delegate's result to the server check through its
        // transactionId, and it carries the second buyItem argument, paid.
        assertEquals("success gems " + check.getString("transactionId") + " paid", seen.get(2));
        // Gems is no longer owned in the store once the purchase completes.
        assertFalse(HuaweiStoreStandIn.isOwned("gems"));
    }

    /** Plays the payment screen the started proxy activity opens and hands it the screen's result. */
    private static void pay() throws InterruptedException {
        Intent proxy = SdkRun.await(() -> shadowOf(SdkRun.activity).getNextStartedActivity());
        Activity activity = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxy).create().get();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, HuaweiStoreStandIn.paymentResult(screen.intent));
    }
}
