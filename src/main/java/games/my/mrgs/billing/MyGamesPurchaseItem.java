/*
 * Adapts a product from the my-games service into the common billing product shape, keeping the
 * original for building purchase requests.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.ProductInfo2;
import games.my.mrgs.utils.MRGSJson;

final class MyGamesPurchaseItem extends BillingProduct {

    private final ProductInfo2 product;

    private MyGamesPurchaseItem(ProductInfo2 product) {
        this.product = product;
        this.rawPurchaseInfo = product.getJson();
        // Raw info starts as the product's JSON and is parsed into dictionary; a completed
        // purchase later overwrites rawPurchaseInfo with the purchase JSON.
        this.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        this.sku = product.getProductId();
        this.price = product.getLocalizedPrice();
        this.priceMicros = String.valueOf(product.getPriceAmountMicros());
        this.currency = product.getPriceCurrencyCode();
        this.title = product.getTitle();
        this.description = product.getDescription();
    }

    public ProductInfo2 getProduct() {
        return product;
    }

    public static MyGamesPurchaseItem from(ProductInfo2 product) {
        return new MyGamesPurchaseItem(product);
    }
}
