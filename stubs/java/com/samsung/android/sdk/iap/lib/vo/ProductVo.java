package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's IAP helper library: a product as the store offers it. */
public class ProductVo extends BaseVo {

    public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice,
                     String itemPriceString, String currencyCode, String type, boolean isConsumable) {
        super(itemId, itemName, itemDesc, itemPrice, itemPriceString, currencyCode, type, isConsumable);
    }

    public String dump() {
        return dumpItem();
    }

    @Override
    public String toString() {
        return "ProductVo{" + dump().replace('\n', ' ') + '}';
    }
}
