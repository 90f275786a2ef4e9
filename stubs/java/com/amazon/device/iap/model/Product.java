package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: a product as the store describes it. */
public final class Product {

    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;
    private final String description;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    /** The localised, formatted price, e.g. "$0.99". */
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "Product{sku='" + sku + "', productType=" + productType + ", price='" + price
                + "', title='" + title + "', description='" + description + "'}";
    }
}
