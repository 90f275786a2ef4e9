package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MRGSMyGamesBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** MyGames billing's products and the purchases it refuses before opening the market page. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesProductsTest {

    /**
     * Written by delegate callbacks while the test thread polls it, so a thread-safe list is used.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final MRGSBillingDelegate delegate = new MRGSBillingDelegate() {
        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            // Each valid product becomes "sku price micros currency; ", and the invalid ids follow
            // after "invalid ".
            StringBuilder valid = new StringBuilder();
            for (MRGSBillingProduct p : response.getValidItems()) {
                valid.append(p.getSku()).append(' ').append(p.getPrice()).append(' ')
                        .append(p.getPriceMicros()).append(' ').append(p.getCurrency()).append("; ");
            }
            calls.add(valid + "invalid " + response.getInvalidItems());
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            calls.add("productsError " + response.getError().getErrorText());
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            calls.add("success " + result.getProductId());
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
            calls.add("restored");
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems_100", "cons", 1.99, "USD", "100 gems", "A bag of gems");
        SdkRun.server.addProduct(SdkRun.APP_ID, "vip", "non-cons", 4.5, "EUR", "VIP", "Forever VIP");
        // As MRGServiceCpp.useMyGamesBilling() and authUser(...).
        MRGSBilling.getInstance().setDelegate(null);
        MRGSMyGamesBilling.getInstance().setDelegate(delegate);
        MRGSUsers.getInstance().setUserId("player-7");
    }

    @Test
    public void productsComeFromTheMyGamesEndpointWithPrices() throws Exception {
        // Traced: 1.99 USD gives the price "1.99 USD" and 1990000 micros (1.99 × 1,000,000); 4.5
        // EUR gives "4.50 EUR" and 4500000; "unknown" is not on the server, so it is listed as
        // invalid.
        assertEquals("gems_100 1.99 USD 1990000 USD; vip 4.50 EUR 4500000 EUR; invalid [unknown]", loadProducts());
        assertEquals("4.50 EUR", MRGSMyGamesBilling.getInstance().getProductInfo("vip").getPrice());
        // The request body must name "unknown" too, so every requested id is sent to the products
        // endpoint, not only known ones.
        assertTrue(SdkRun.server.requests.stream().anyMatch(r ->
                r.path.equals("/api/" + SdkRun.APP_ID + "/payments/mygames/products")
                        && r.text().contains("productIds[]=unknown")));
    }

    @Test
    public void oversizedPayloadOrNoUserIsRefused() throws Exception {
        // Its result is removed from calls, so calls then holds only the two refusals, in order.
        loadProducts();
        // 256 characters, one more than the 255 the refusal message names.
        MRGSMyGamesBilling.getInstance().buyItem("gems_100", "x".repeat(256));
        // With no current user, the second purchase is refused for that reason even though its
        // payload is short.
        MRGSUsers.getInstance().logoutCurrentUser();
        MRGSMyGamesBilling.getInstance().buyItem("gems_100", "ok");
        SdkRun.await(() -> calls.size() == 2);

        assertEquals("failed gems_100 [MRGS] BuyItem: developerPayload length exceeded (MAX 255)", calls.get(0));
        // Only the start of the message is compared; the text after it is not checked.
        assertTrue(calls.get(1), calls.get(1).startsWith("failed gems_100 [MRGS] BuyItem: current user is unknown!"));
    }

    /** As MRGServiceCpp.getProductsInfoWithTypes(...); returns what the delegate got. */
    private String loadProducts() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // One request can mix types: two ids as "cons" here and vip as "noncons" on the next line.
        request.add(List.of("gems_100", "unknown"), "cons");
        request.add("vip", "noncons");
        MRGSMyGamesBilling.getInstance().requestProductsInfo(request);
        SdkRun.await(() -> !calls.isEmpty());
        return calls.remove(0);
    }
}
