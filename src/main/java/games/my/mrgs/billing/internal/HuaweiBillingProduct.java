/*
 * Adapts an HMS IAP ProductInfo into the shared BillingProduct fields. It copies id, name,
 * description, display prices, micro prices and currency once, at construction, and keeps the
 * source object for getProductInfo. Instances come only from fromProductInfo, because the
 * constructor is private.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

@Deprecated
public final class HuaweiBillingProduct extends BillingProduct {

    @NonNull
    private final ProductInfo productInfo;

    private HuaweiBillingProduct(@NonNull ProductInfo productInfo) {
        this.productInfo = productInfo;
        sku = productInfo.getProductId();
        title = productInfo.getProductName();
        description = productInfo.getProductDesc();
        price = productInfo.getPrice();
        priceMicros = Long.toString(productInfo.getMicrosPrice());
        originalPrice = productInfo.getOriginalLocalPrice();
        // A non-positive original micro price falls back to the current one, so
        // originalPriceMicros is set in both branches; e.g. original 0 and current 990000 give
        // "990000" for both.
        if (productInfo.getOriginalMicroPrice() > 0) {
            originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        } else {
            originalPriceMicros = Long.toString(productInfo.getMicrosPrice());
        }
        currency = productInfo.getCurrency();
    }

    public static HuaweiBillingProduct fromProductInfo(@NonNull ProductInfo productInfo) {
        return new HuaweiBillingProduct(productInfo);
    }

    @NonNull
    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
