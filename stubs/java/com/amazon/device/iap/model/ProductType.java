package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: the kinds of in-app product. */
public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
