/*
 * Base for store transactions that fixes the first-purchase flags to false and defaults quantity
 * to 1, signature and raw result to empty, status to PURCHASED, payload to null and errorCode to
 * -1. Subclasses must supply productId and may override the rest.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities

internal abstract class BaseTransaction : MRGSBillingEntities.MRGSBankTransaction {

    final override fun isFirstForUser(): Boolean = false
    final override fun isFirstForDevice(): Boolean = false
    final override fun isFirstForApplication(): Boolean = false
    override fun getQuantity(): Int = 1

    override fun getSignature(): String = ""
    override fun getRawPurchaseResult(): String = ""

    abstract val productId: String

    open val status: TransactionStatus get() = TransactionStatus.PURCHASED
    open val payload: String? get() = null
    open val errorCode: Int get() = -1

    /**
     * Each value picks a branch in AbstractGoogleBilling.onTransactionsRestored: validation, a
     * pending notice or failure.
     */
    enum class TransactionStatus {
        PURCHASED, PENDING, FAILED
    }
}
