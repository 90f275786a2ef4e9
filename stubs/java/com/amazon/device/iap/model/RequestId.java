package com.amazon.device.iap.model;

import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore IAP SDK: the id PurchasingService gives a request; the
 * response to that request carries an equal id.
 */
public final class RequestId {

    private final String id;

    public RequestId() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RequestId)) {
            return false;
        }
        return id.equals(((RequestId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
