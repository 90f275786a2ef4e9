/*
 * Translates the SDK's own Samsung billing operation mode into the matching constant of the
 * Samsung IAP helper library, one to one.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

public final class OperationModeMapper {
    public static HelperDefine.OperationMode toHelperOperationMode(MRGSSamsungBillingParams.OperationMode mode) {
        switch (mode) {
        case TEST_FAILURE:
            return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
        case TEST:
            return HelperDefine.OperationMode.OPERATION_MODE_TEST;
        case PRODUCTION:
            return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        // Reached by any constant without a case here; a null mode throws NullPointerException at
        // the switch instead.
        default:
            throw new IllegalArgumentException("Unknown operation mode: " + mode.name());
        }
    }
}
