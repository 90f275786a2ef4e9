/*
 * Holds the result of a products request, built only through two factories: one for an error and
 * one for loaded products and unknown ids. The constructor wraps both lists unmodifiable, so the
 * getters return read-only lists that are never null. isError is true exactly when a non-null
 * error was given.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The answer to a products request: either the loaded products and the requested ids the store
 * did not return, or an error.
 */
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    /**
     * The lists are wrapped, not copied. The factories pass fresh lists that no caller holds, so
     * the wrapped content cannot change.
     */
    private BankProductsResponse(List<MRGSBillingProduct> validItems, List<String> invalidItems, MRGSError error) {
        this.validItems = Collections.unmodifiableList(validItems);
        this.invalidItems = Collections.unmodifiableList(invalidItems);
        this.error = error;
    }

    /**
     * A failed request: no products, no invalid ids.
     */
    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(new ArrayList<MRGSBillingProduct>(), new ArrayList<String>(), error);
    }

    /**
     * A successful request. The lists are copied; validItems must hold only MRGSBillingProduct
     * (a list of any product class is taken, also from Kotlin's star-projected lists), and
     * invalidItems the ids, as text.
     *
     * @throws IllegalArgumentException when validItems holds something that is not a product
     */
    public static BankProductsResponse newInstance(List<?> validItems, Collection<?> invalidItems) {
        // A null list counts as empty. The first non-product element throws before anything is
        // built, e.g. [product, "sku1"] fails on "sku1".
        final List<MRGSBillingProduct> products = new ArrayList<>();
        if (validItems != null) {
            for (Object item : validItems) {
                if (!(item instanceof MRGSBillingProduct)) {
                    throw new IllegalArgumentException("Not a MRGSBillingProduct: " + item);
                }
                products.add((MRGSBillingProduct) item);
            }
        }
        final List<String> ids = new ArrayList<>();
        if (invalidItems != null) {
            for (Object id : invalidItems) {
                // String.valueOf turns a null element into the text "null" and a number into its
                // digits, e.g. 42 gives "42".
                ids.add(String.valueOf(id));
            }
        }
        // A null error marks success, so isError returns false.
        return new BankProductsResponse(products, ids, null);
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public String toString() {
        return "BankProductsResponse{" +
                "validItems=" + validItems +
                ", invalidItems=" + invalidItems +
                ", error=" + error +
                '}';
    }
}
