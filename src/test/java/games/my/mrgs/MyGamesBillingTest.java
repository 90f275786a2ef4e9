/*
 * Drives a MyGames web-market purchase flow in a single test. It loads two products, then makes
 * three purchases. For each purchase, buy() starts MyGamesBillingActivity and builds it over the
 * paused game activity. pageCallback() feeds it the result the market page's script would give,
 * and close() returns to the game. The delegate turns every billing callback into one string in
 * calls, and SdkRun.await polls until the list has grown by one, so each outcome is checked at its
 * own index.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSMyGamesBilling;
import games.my.mrgs.billing.R;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A MyGames web-market purchase as the engine makes it after MRGServiceCpp.useMyGamesBilling().
 * One test only: the SDK registers its purchase-result receiver at start, in the Robolectric
 * environment of the JVM's first test; broadcasts and started activities of a later test go to a
 * fresh environment the SDK never saw.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {

    /**
     * Delegate callbacks append while the test thread polls the size; a copy-on-write list keeps
     * those reads consistent across threads.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each callback writes one line holding the fields the assertions compare: product id,
     * transaction id, payload or error code.
     */
    private final MRGSBillingDelegate delegate = new MRGSBillingDelegate() {
        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            calls.add("products " + response.getValidItems().size());
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            calls.add("productsError " + response.getError().getErrorText());
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("success " + result.getProductId() + " " + result.getTransaction().getTransactionId()
                    + " " + result.getDeveloperPayload());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("failed " + result.getProductId() + " " + result.getError().getErrorCode());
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
            calls.add("restored");
        }
    };

    @Test
    public void paidPageCompletesClosedPageCancelsUnpaidPageFails() throws Exception {
        SdkRun.start();
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems_100", "cons", 1.99, "USD", "100 gems", "A bag of gems");
        SdkRun.server.addProduct(SdkRun.APP_ID, "vip", "non-cons", 4.5, "EUR", "VIP", "Forever VIP");
        // As MRGServiceCpp.useMyGamesBilling(), authUser(...) and getProductsInfoWithTypes(...).
        MRGSBilling.getInstance().setDelegate(null);
        // From here on, only this delegate records billing results; MRGSBilling's delegate was
        // cleared on the line above.
        MRGSMyGamesBilling.getInstance().setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-7");
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(List.of("gems_100", "vip"), "cons");
        MRGSMyGamesBilling.getInstance().requestProductsInfo(request);
        SdkRun.await(() -> !calls.isEmpty());
        // The products answer is removed, so the three purchase outcomes land at indexes 0, 1 and
        // 2.
        assertEquals("products 2", calls.remove(0));

        // Code 0: the page reports a successful purchase and the user closes the screen.
        SdkRun.server.markPaid("gems_100");
        // gems_100 was marked paid on the server, so the page's result for it reports success.
        ActivityController<MyGamesBillingActivity> billing = buy("gems_100", "level-3");
        String url = shadowOf(webView(billing)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(SdkRun.server.marketUrl(SdkRun.APP_ID, "gems_100").split("\\?")[0] + "?"));
        assertTrue(url, url.contains("userId=player-7") && url.contains("developerPayload=level-3"));
        // The page result is fetched from the URL the web view actually loaded, so the user id and
        // payload the SDK sent reach the server's page.
        pageCallback(billing, marketPageResult(url));
        close(billing);
        SdkRun.await(() -> calls.size() == 1);
        // The transaction id has the form market.gems_100.<digits>, and the developer payload
        // "level-3" comes back unchanged.
        assertTrue(calls.get(0), calls.get(0).matches("success gems_100 market\\.gems_100\\.\\d+ level-3"));

        // Code 1: closed before the page reported anything.
        close(buy("vip", ""));
        // No page result was delivered before closing, so the purchase is reported as cancelled.
        SdkRun.await(() -> calls.size() == 2);
        assertEquals("cancelled vip", calls.get(1));

        // Code 5: not paid, the page reports a failed purchase.
        billing = buy("vip", "");
        // vip was never marked paid, so the page's result for it reports a failure.
        pageCallback(billing, marketPageResult(shadowOf(webView(billing)).getLastLoadedUrl()));
        close(billing);
        SdkRun.await(() -> calls.size() == 3);
        // The failure carries error code 5.
        assertEquals("failed vip 5", calls.get(2));
    }

    /** buyItem, then the market screen it starts, opened over the game's activity. */
    private static ActivityController<MyGamesBillingActivity> buy(String sku, String payload) throws Exception {
        // buyItem starts the market screen from the game activity; await keeps polling until a
        // started intent appears and then returns it.
        MRGSMyGamesBilling.getInstance().buyItem(sku, payload);
        Intent intent = SdkRun.await(() -> shadowOf(SdkRun.activity).getNextStartedActivity());
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
        // The screen gets the exact market URL for the sku inside the "product.data" bundle.
        assertEquals(SdkRun.server.marketUrl(SdkRun.APP_ID, sku),
                intent.getBundleExtra("product.data").getString("market_url"));
        // Pauses the game as Android would when a screen opens over it; close() resumes it.
        SdkRun.controller.pause();
        return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
    }

    /** The user closes the market screen and is back in the game. */
    private static void close(ActivityController<MyGamesBillingActivity> billing) {
        // The steps follow Android's switch back to the game: the billing screen pauses, the game
        // resumes, and then the billing screen is stopped and destroyed.
        billing.get().onSupportNavigateUp();
        billing.pause();
        SdkRun.controller.resume();
        billing.stop().destroy();
    }

    private static WebView webView(ActivityController<MyGamesBillingActivity> billing) {
        return billing.get().findViewById(R.id.web_view);
    }

    /** What the market page's script hands to MRGSBilling.mrgsMarketPaymentCallback. */
    private static String marketPageResult(String url) throws Exception {
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String call = "MRGSBilling.mrgsMarketPaymentCallback(";
        int start = page.indexOf(call) + call.length();
        // Wrapping the call's argument in brackets lets JSONArray parse the script's string
        // literal; getString(0) returns it unescaped, so an argument of "{\"a\":1}" yields
        // {"a":1}.
        return new JSONArray("[" + page.substring(start, page.indexOf(");</script>", start)) + "]").getString(0);
    }

    /** Robolectric's WebView runs no page: call the bridge the activity registered, as the page would. */
    private static void pageCallback(ActivityController<MyGamesBillingActivity> billing, String json) throws Exception {
        // The activity registered its bridge under the name "MRGSBilling", the name the page's
        // script calls.
        Object bridge = shadowOf(webView(billing)).getJavascriptInterface("MRGSBilling");
        Method callback = bridge.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
        // Allows the reflective call even when the bridge's class is not public.
        callback.setAccessible(true);
        callback.invoke(bridge, json);
    }
}
