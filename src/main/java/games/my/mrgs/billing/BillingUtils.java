/*
 * Two stateless helpers. toTransaction copies a BillingProduct's purchase state into a
 * BankTransaction. findSamsungParams picks the Samsung settings, trying the typed module params
 * before the raw JSON section and parsing the mode name there.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers of the store billings: the transaction of a failed purchase and the Samsung settings.
 */
final class BillingUtils {

    /**
     * Section of the raw platform parameters with the Samsung billing settings, e.g.
     * {"operationMode": "production"}; the mode is one of the OperationMode mode names.
     */
    private static final String J_SAMSUNG_BILLING = "SamsungBilling";
    private static final String J_OPERATION_MODE = "operationMode";

    private BillingUtils() {
    }

    /**
     * The transaction a product carries from its latest purchase (its transaction id and raw
     * purchase JSON), for the result of a failed purchase. Null for a null product and for
     * products that keep no purchase state.
     */
    static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct product) {
        // instanceof is also false for null, so a null product returns null without a separate
        // check.
        if (!(product instanceof BillingProduct)) {
            return null;
        }
        final BillingProduct billingProduct = (BillingProduct) product;
        final BankTransaction transaction = new BankTransaction();
        // Only the id and the raw text are copied; receipt, token and payload are not, and both
        // copied values may be null.
        transaction.setTransactionId(billingProduct.transactionId);
        transaction.setRawPurchaseResult(billingProduct.rawPurchaseInfo);
        return transaction;
    }

    /**
     * The Samsung billing settings: the typed MRGSSamsungBillingParams when the app gave them,
     * otherwise the "SamsungBilling" section of the raw parameters; null when neither has them
     * (or the section names an unknown mode).
     */
    static MRGSSamsungBillingParams findSamsungParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                      Map<String, JSONObject> platformParams) {
        if (moduleParams != null) {
            final MRGSModuleParams params = moduleParams.get(MRGSSamsungBillingParams.class);
            // The instanceof check also covers a missing entry and a value of another type stored
            // under that key.
            if (params instanceof MRGSSamsungBillingParams) {
                return (MRGSSamsungBillingParams) params;
            }
        }
        if (platformParams == null) {
            return null;
        }
        final JSONObject samsung = platformParams.get(J_SAMSUNG_BILLING);
        if (samsung == null) {
            return null;
        }
        // A missing operationMode key yields "" and is then matched like any other name.
        final String modeName = samsung.optString(J_OPERATION_MODE, "");
        for (MRGSSamsungBillingParams.OperationMode mode : MRGSSamsungBillingParams.OperationMode.values()) {
            // Two spellings match: the exact modeName, or the constant's own name compared
            // ignoring case. The first constant in declaration order that matches wins.
            if (mode.modeName.equals(modeName) || mode.name().equalsIgnoreCase(modeName)) {
                return MRGSSamsungBillingParams.init(mode);
            }
        }
        // An unknown mode is logged as an error and gives no settings at all, not a default mode.
        MRGSLog.error("MRGSBilling: unknown Samsung operation mode '" + modeName + "'");
        return null;
    }
}
