/*
 * Checks that setting the substitution property to "my-games" before the SDK starts gives a
 * billing that reports that name. That billing loads a product's price from the server's mygames
 * products endpoint, and the test confirms the request went to that path.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mrgs.billingSubstitution="my-games" set before the SDK starts: the default billing is MyGames billing. */
@RunWith(RobolectricTestRunner.class)
public class BillingSubstitutionTest {

    @Test
    public void myGamesSubstitutionServesTheDefaultBilling() throws Exception {
        System.setProperty("mrgs.billingSubstitution", "my-games");
        SdkRun.start();
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems_100", "cons", 1.99, "USD", "100 gems", "A bag of gems");

        MRGSBilling billing = MRGSBilling.getInstance();
        assertEquals("my-games", billing.getBillingName());
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons"));
        // getProductInfo gives nothing until the products response has arrived; await polls it
        // until the product appears.
        MRGSBillingProduct product = SdkRun.await(() -> billing.getProductInfo("gems_100"));
        // The price string is the server's amount and currency joined by a space: 1.99 and USD
        // give "1.99 USD".
        assertEquals("1.99 USD", product.getPrice());
        assertTrue(SdkRun.server.requests.stream().anyMatch(r ->
                r.path.equals("/api/" + SdkRun.APP_ID + "/payments/mygames/products")));
    }
}
