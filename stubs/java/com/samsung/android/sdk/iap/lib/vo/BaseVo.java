package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's IAP helper library: the item fields shared by the product, owned and purchase objects. */
public class BaseVo {

    private final String itemId;
    private final String itemName;
    private final double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String itemDesc;
    private final String type;
    private final boolean isConsumable;

    BaseVo(String itemId, String itemName, String itemDesc, double itemPrice, String itemPriceString,
           String currencyCode, String type, boolean isConsumable) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
        this.type = type;
        this.isConsumable = isConsumable;
    }

    BaseVo(BaseVo item) {
        this(item.itemId, item.itemName, item.itemDesc, item.itemPrice, item.itemPriceString,
                item.currencyCode, item.type, item.isConsumable);
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    /** The price formatted for display, e.g. "$0.99". */
    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** HelperDefine.PRODUCT_TYPE_ITEM ("item") or PRODUCT_TYPE_SUBSCRIPTION ("subscription"). */
    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    String dumpItem() {
        return "ItemId: " + itemId + "\nItemName: " + itemName + "\nItemPrice: " + itemPrice
                + "\nItemPriceString: " + itemPriceString + "\nCurrencyCode: " + currencyCode
                + "\nItemDesc: " + itemDesc + "\nType: " + type + "\nIsConsumable: " + isConsumable;
    }
}
