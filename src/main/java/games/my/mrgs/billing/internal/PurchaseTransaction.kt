/*
 * Wraps a Play Billing Purchase as a transaction. Each value is read straight from the purchase on
 * every call, plus the developer payload the caller supplied.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

internal class PurchaseTransaction(
    private val purchase: Purchase,
    private val developerPayload: String?
) :
    BaseTransaction() {
    override fun getQuantity(): Int {
        return purchase.quantity
    }

    /**
     * Exposes the raw purchase state as the error code, not a billing response code.
     */
    override val errorCode: Int get() {
        return purchase.purchaseState
    }

    override val productId: String get() {
        // Takes only the first product of the purchase; getProducts returns all of them.
        return purchase.skus[0]
    }

    fun getProducts(): HashSet<String> {
        return HashSet(purchase.getProducts())
    }

    fun getPurchaseTime(): Long {
        return purchase.purchaseTime
    }

    override val status: TransactionStatus get() {
        // PURCHASED and PENDING map directly; UNSPECIFIED_STATE and any other value count as
        // FAILED.
        val outStatus: TransactionStatus = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            Purchase.PurchaseState.UNSPECIFIED_STATE -> TransactionStatus.FAILED
            else -> TransactionStatus.FAILED
        }
        return outStatus
    }

    fun getPurchaseToken(): String {
        return purchase.purchaseToken
    }

    override fun getTransactionId(): String {
        var transactionId = purchase.orderId
        // Falls back to the purchase token when the order id is null or empty.
        transactionId = if (transactionId.isNullOrEmpty()) purchase.purchaseToken else transactionId
        return transactionId
    }

    override fun getRawPurchaseResult(): String {
        return purchase.originalJson
    }

    override fun getSignature(): String {
        return purchase.signature
    }

    fun isAcknowledged(): Boolean {
        return purchase.isAcknowledged
    }

    override val payload: String? get() {
        return developerPayload
    }
    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }


}
