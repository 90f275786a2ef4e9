/*
 * Moves billing data between the SDK's product objects, JSON text and server responses.
 * createError turns a failed HTTP response into a validation error with a readable message.
 * loadProducts serializes each loaded product into its own JSON string. toProductsRequest goes the
 * other way, parsing a JSON array of sku/type entries into a products request, which
 * requestProductsInfoUnity then submits. Bad entries are logged and skipped rather than failing
 * the whole batch.
 */
package games.my.mrgs.billing.internal.utils;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingUtils {

    /**
     * JSON key names shared by the serializer and the request parser; the sku and type keys are
     * read back by toProductsRequest under the same names.
     */
    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";
    private static final String J_PRICE = "price";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_CURRENCY = "currency";
    private static final String J_PRICE_MICROS = "priceMicros";
    private static final String J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    /**
     * Picks the message in order: the body's "error" field, then the HTTP status message, then
     * "Unknown error". A response with code 400 and body {"error":"bad receipt"} yields "Server
     * response with code: 400 with message: bad receipt".
     */
    public static MRGSError createError(final HttpResponse response) {
        String errorMessage = null;
        try {
            // Any parse failure, including a non-JSON body, is swallowed so the fallbacks below
            // still apply.
            errorMessage = new JSONObject(response.body()).optString("error");
        } catch (Exception e) {
            // ignore
        }
        if (MRGSStringUtils.isEmpty(errorMessage)) {
            errorMessage = response.message();
        }
        if (MRGSStringUtils.isEmpty(errorMessage)) {
            errorMessage = "Unknown error";
        }
        String desc = "Server response with code: " + response.code()
                + " with message: " + errorMessage;
        return MRGSBillingError.validationProblem(desc);
    }

    /**
     * Returns one JSON string per loaded product, in the order getLoadedProducts yields them, or
     * an empty list when none are loaded.
     */
    static List<String> loadProducts(final MRGSBilling mrgsBilling) {
        final List<String> jsonProducts = new ArrayList<>();
        for (final MRGSBillingProduct product : mrgsBilling.getLoadedProducts()) {
            try {
                final JSONObject jsonProduct = new JSONObject();
                jsonProduct.put(J_SKU, product.getSku());
                jsonProduct.put(J_TYPE, product.getType());
                jsonProduct.put(J_PRICE, product.getPrice());
                jsonProduct.put(J_ORIGINAL_PRICE, product.getOriginalPrice());
                jsonProduct.put(J_TITLE, product.getTitle());
                jsonProduct.put(J_DESCRIPTION, product.getDescription());
                jsonProduct.put(J_CURRENCY, product.getCurrency());

                jsonProduct.put(J_PRICE_MICROS, product.getPriceMicros());
                jsonProduct.put(J_ORIGINAL_PRICE_MICROS, product.getOriginalPriceMicros());

                jsonProduct.put(J_INTRODUCTORY_PRICE, product.getIntroductoryPrice());
                jsonProduct.put(J_INTRODUCTORY_PRICE_MICROS, product.getOriginalPriceMicros());
                jsonProduct.put(J_INTRODUCTORY_PERIOD, product.getIntroductoryPeriod());
                jsonProduct.put(J_INTRODUCTORY_PRICE_CYCLES, product.getIntroductoryPriceCycles());
                jsonProducts.add(jsonProduct.toString());
            } catch (JSONException ex) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + ex);
            }
        }
        return jsonProducts;
    }

    static void requestProductsInfoUnity(final MRGSBilling mrgsBilling,
                                          final String products) {
        mrgsBilling.requestProductsInfo(toProductsRequest(products));
    }

    /**
     * Expects a JSON array of objects, each with a non-empty string sku and type. For example,
     * [{"sku":"a","type":"b"},{"sku":""}] adds only the first entry. Empty input, or text whose
     * parse yields null, returns an empty request instead of throwing.
     */
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(final String products) {
        final MRGSBillingEntities.MRGSBankProductsRequest productsRequest =
                new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(products)) {
            return productsRequest;
        }
        final MRGSList productsList = MRGSJson.listWithString(products);
        if (productsList == null) {
            return productsRequest;
        }
        // Each entry is handled on its own. A missing field, an element that is not a map or a
        // value that is not a string throws inside the try, and only that entry is dropped.
        for (int i = 0; i < productsList.size(); i++) {
            try {
                final MRGSMap productMap = (MRGSMap) productsList.get(i);
                final String sku = (String) productMap.get(J_SKU);
                if (MRGSStringUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("sku cannot be null or empty");
                }
                final String type = (String) productMap.get(J_TYPE);
                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalArgumentException("type cannot be null or empty");
                }
                productsRequest.add(sku, type);
            } catch (Throwable e) {
                MRGSLog.vp("Could not add product, cause: " + e);
            }
        }
        return productsRequest;
    }
}
