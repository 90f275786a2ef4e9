/*
 * Holds the user id, product and original request for one purchase, turning an absent developer
 * payload into null.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct

internal class PurchaseContext<Product: MRGSBillingProduct>(
    val userId: String,
    val product: Product,
    val originalRequest: MRGSBillingEntities.MRGSBankPurchaseRequest
) {
    val developerPayload: String? = originalRequest.developerPayload.orElse(null)
}
