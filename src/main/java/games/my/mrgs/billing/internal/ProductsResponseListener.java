package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.ProductInfo2;

import java.util.List;

/**
 * Receives the loaded products and the store window title along with the result of the query.
 */
public interface ProductsResponseListener {

    void onProductsResponse(
            @NonNull BillingResult2 result,
            @NonNull String windowTitle,
            @NonNull List<ProductInfo2> productInfos
    );
}
