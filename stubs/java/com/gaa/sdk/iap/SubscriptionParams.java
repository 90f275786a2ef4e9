package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: names the subscription whose page launchManageSubscription
 * opens. Callers only pass null (the store's list of all subscriptions), so it has no members.
 */
public final class SubscriptionParams {

    private SubscriptionParams() {
    }
}
