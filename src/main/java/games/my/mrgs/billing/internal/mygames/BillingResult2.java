/*
 * Immutable pair of a numeric response code and a message, built through a fluent Builder; the
 * code defaults to zero and the message to an empty string when their setters are never called.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class BillingResult2 {
    private final int responseCode;
    @NonNull
    private final String message;

    public static Builder builder() {
        return new Builder();
    }

    public final int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public final String getMessage() {
        return message;
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * results that were already built.
     */
    private BillingResult2(@NonNull Builder builder) {
        this.responseCode = builder.code;
        this.message = builder.message;
    }

    public static final class Builder {
        private int code;
        @NonNull
        private String message = "";

        private Builder() {
        }

        public final Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public final Builder setMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        public final BillingResult2 build() {
            return new BillingResult2(this);
        }
    }
}
