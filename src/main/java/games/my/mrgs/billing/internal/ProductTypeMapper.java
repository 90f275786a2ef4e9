package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;

/**
 * Converts a product type string into its numeric type code.
 */
public final class ProductTypeMapper {

    /**
     * Maps "cons" to 0, "noncons" to 1 and "subs" to 2. Any other string is logged and gives -1. A
     * null argument throws NullPointerException from the string switch.
     */
    public static int toTypeCode(String productType) {
        switch (productType) {
            case "cons": return 0;
            case "noncons": return 1;
            case "subs": return 2;
            default:
                MRGSLog.d("h unknown product type: " + productType);
                return -1;
        }
    }
}
