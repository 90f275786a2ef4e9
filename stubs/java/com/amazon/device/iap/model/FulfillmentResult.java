package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: what the app reports after handling a receipt. */
public enum FulfillmentResult {
    /** The app granted the purchase; a fulfilled consumable leaves the account. */
    FULFILLED,
    /** The app cannot grant the item; the receipt stays with the account. */
    UNAVAILABLE
}
