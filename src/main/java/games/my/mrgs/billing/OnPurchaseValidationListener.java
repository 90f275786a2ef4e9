/*
 * Receives the success response or failure code of a purchase validation request.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

public interface OnPurchaseValidationListener {
    void requestSuccess(String jsonResponse, String status, MRGSMap data);

    void requestFail(int code, String errorMessage, String status, MRGSMap data);
}
