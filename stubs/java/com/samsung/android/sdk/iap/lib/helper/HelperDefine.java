package com.samsung.android.sdk.iap.lib.helper;

/** Stand-in for Samsung's IAP helper library: its constants (operation modes, product types, result codes). */
public final class HelperDefine {

    private HelperDefine() {
    }

    /** How the store treats requests: for real, as a tester (no charge), or failing every request. */
    public enum OperationMode {
        OPERATION_MODE_TEST_FAILURE(-1),
        OPERATION_MODE_PRODUCTION(0),
        OPERATION_MODE_TEST(1);

        private final int value;

        OperationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Product type of an in-app item (consumable or not). */
    public static final String PRODUCT_TYPE_ITEM = "item";
    /** Product type of a subscription. */
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subscription";
    /** Asks getOwnedList for every product type. */
    public static final String PRODUCT_TYPE_ALL = "all";

    /** HelperUtil.checkAppsPackage: the store app is installed and usable. */
    public static final int DIALOG_TYPE_NONE = 0;

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
}
