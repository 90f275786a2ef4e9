/*
 * Checks that a billing substitution other than "my-games" leaves the stub billing in place. The
 * stub reports every requested product as invalid, even one the server offers, and fails every
 * purchase with PurchasesAreUnavailableForUser. A java.lang.reflect.Proxy acts as the delegate and
 * records each call as two list entries, the method name and then its first argument, so any
 * callback, expected or not, lands in order.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A billing substitution other than "my-games" leaves the stub: no products, purchases fail. */
@RunWith(RobolectricTestRunner.class)
public class BillingStubTest {

    @Test
    public void otherSubstitutionAnswersNoProductsAndFailsPurchases() throws Exception {
        System.setProperty("mrgs.billingSubstitution", "other");
        SdkRun.start();
        // The product exists on the server, so an invalid result shows that the stub ignored it
        // rather than that it was missing.
        SdkRun.server.addProduct(SdkRun.APP_ID, "gems_100", "cons", 1.99, "USD", "100 gems", "A bag of gems");
        // A thread-safe list, because callbacks may be appended while await reads its size.
        List<Object> calls = new CopyOnWriteArrayList<>();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate((MRGSBillingDelegate) Proxy.newProxyInstance(MRGSBillingDelegate.class.getClassLoader(),
                new Class<?>[] {MRGSBillingDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // args is null for a no-argument callback such as
                    // onTransactionsRestoreCompleted; null is still added so that every call takes
                    // exactly two entries.
                    calls.add(args == null ? null : args[0]);
                    // All delegate methods return void, so null is a valid return for every call.
                    return null;
                }));

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons"));
        billing.buyItem("gems_100", "level-3");
        // Four entries means two callbacks: the products response and the purchase outcome.
        SdkRun.await(() -> calls.size() == 4);

        assertEquals("unknown", billing.getBillingName());
        assertEquals("onReceiveProductsResponse", calls.get(0));
        MRGSBillingEntities.MRGSBankProductsResponse products = (MRGSBillingEntities.MRGSBankProductsResponse) calls.get(1);
        assertEquals(0, products.getValidItems().size());
        assertEquals(List.of("gems_100"), products.getInvalidItems());
        assertEquals("onReceiveFailedPurchase", calls.get(2));
        MRGSBillingEntities.MRGSBankPurchaseResult purchase = (MRGSBillingEntities.MRGSBankPurchaseResult) calls.get(3);
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, purchase.getError().getErrorCode());
        assertEquals("level-3", purchase.getDeveloperPayload());
    }
}
