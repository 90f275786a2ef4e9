/*
 * Shared purchase flow for store billings. It checks purchase requests, caches loaded products by
 * sku, sends purchased transactions to a server for validation, and reports outcomes to the
 * MRGSBillingDelegate. Subclasses supply product loading, purchase launch, restore, delivery and
 * the validation request, and report back through the public on* methods. Results reach the
 * delegate through MRGSThreadUtil.runOnUiThread and the companion notify helpers, which also call
 * onTransactionHandled. Products must be loaded before buyItem or restoreTransaction can do
 * anything useful, since both look products up in the cache.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Generic over the subclass's product and transaction types; onProductsLoaded and the PURCHASED
 * restore branch cast to them unchecked.
 */
internal abstract class AbstractGoogleBilling<Product : MRGSBillingProduct, Transaction : BaseTransaction>() : MRGSBilling() {

    private val billingName = "google"

    /**
     * Claimed by restoreTransaction with getAndSet so that only one restore runs at a time;
     * cleared in onTransactionHandled once restoringTransactionIds empties.
     */
    private val restoreRunning = AtomicBoolean(false)
    /**
     * When true, each successful product load starts restoreTransaction from notifyProductsLoaded.
     */
    private var autoRestore = false

    /**
     * Loaded products keyed by sku; a later load with the same sku replaces the entry, and nothing
     * here removes entries.
     */
    private val products = ConcurrentHashMap<String, Product>()

    /**
     * Ids with a server validation in flight, so a second onPurchaseSuccess for the same id is
     * dropped instead of sending a duplicate request.
     */
    private val validatingTransactionIds: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Ids from the current restore still waiting for an outcome; the restore counts as complete
     * when this becomes empty.
     */
    private val restoringTransactionIds: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Receives a TransactionRecord for each non-"cons" success and is asked through
     * hasValidTransaction before a new validation starts.
     */
    private val validator: PurchaseValidator = PurchaseValidator()

    private var delegate: MRGSBillingDelegate? = null

    //region public interface method impl
    override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        MRGSLog.function()
        // Passes no developer payload, so all checks run in the request overload.
        buyItem(productId, null)
    }

    /**
     * A null or empty request still gets an error callback through onProductsLoadingFailed;
     * otherwise the diagnostic is recorded and the id pairs go to the subclass loadProducts.
     */
    override fun requestProductsInfo(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $productsRequest")
        if (productsRequest == null || productsRequest.isEmpty()) {
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")
            onProductsLoadingFailed(error)
            return
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        loadProducts(productsRequest.items)
    }

    override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $developerPayload")
        // No real product can be looked up without an id, so the failure carries a placeholder
        // product named unknown.
        if (productId.isNullOrEmpty()) {
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku/ProductId can not be null or empty.")
            val stubProduct = BillingProduct("unknown")
            onPurchaseFailed(error, stubProduct, null)
            return
        }
        buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload))
    }

    /**
     * Checks run in order: null request, empty product id, product missing from the cache, no
     * current activity, no current user, payload over 255 bytes. The first that fails reports
     * through onPurchaseFailed and stops, and startPurchase runs only if all pass.
     */
    override fun buyItem(purchaseRequest: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $purchaseRequest")
        if (purchaseRequest == null) {
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null.")
            val stubProduct = BillingProduct("unknown")
            onPurchaseFailed(error, stubProduct, null)
            return
        }
        if (purchaseRequest.productId.isNullOrEmpty()) {
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest#productId can not be null or empty.")
            val stubProduct = BillingProduct("unknown")
            onPurchaseFailed(error, stubProduct, null)
            return
        }

        // Only products cached by an earlier requestProductsInfo can be bought; a missing one
        // fails with a product built from the requested id.
        val billingProduct = findProduct(purchaseRequest.productId)
        if (billingProduct == null) {
            val error = MRGSBillingError.MRGSBillingError(1, "Couldn't find ${purchaseRequest.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it.")
            val product = BillingProduct(purchaseRequest.productId)
            onPurchaseFailed(error, product, null)
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.MRGSBillingError(1, "Couldn't start purchasing, cause: activity is null.")
            onPurchaseFailed(error, billingProduct, null)
            return
        }
        val currentUserId = MRGSUsers.getInstance().getCurrentUserId()
        if (currentUserId.isNullOrEmpty()) {
            val error = MRGSBillingError.unknownUser()
            onPurchaseFailed(error, billingProduct, null)
            return
        }

        val devPayload: String? = purchaseRequest.developerPayload.orElse(null)
        if (devPayload != null) {
            // The limit counts UTF-8 bytes, not characters: 200 ASCII characters are 200 bytes and
            // pass, while 130 Cyrillic characters at 2 bytes each make 260 bytes and fail.
            val payloadLength = devPayload.toByteArray(Charsets.UTF_8).size
            if (payloadLength > 255) {
                val error = MRGSBillingError.MRGSBillingError(1, "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)")
                onPurchaseFailed(error, billingProduct, null)
                return
            }
        }
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        // PurchaseContext carries the user id, the cached product and the original request to the
        // subclass.
        startPurchase(activity, PurchaseContext(currentUserId, billingProduct, purchaseRequest))
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    override fun getBillingName(): String {
        return billingName
    }

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // A new list copied from the cache, so later loads do not change what the caller holds.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $sku")
        if (sku.isNullOrEmpty()) {
            return null
        }
        return products[sku]
    }

    override fun autoRestoreTransactions(value: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $value")
        autoRestore = value
    }

    override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // With no cached products no restored transaction could be matched, so the call returns
        // without any delegate callback.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        // getAndSet checks and claims the flag in one atomic step, so two concurrent calls cannot
        // both start a restore.
        if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        // Clearing before startRestore drops ids left from an earlier restore so they cannot hold
        // back completion of this one.
        restoringTransactionIds.clear()
        BillingMetrics.logRestoredEvent()
        startRestore()
    }
    //endregion

    abstract fun loadProducts(ids: Set<MRGSPair<String, String>>)

    /**
     * deliverPurchase is called here only after a successful validation response, through
     * runOnUiThread.
     */
    abstract fun startPurchase(activity: Activity, purchaseRequest: PurchaseContext<Product>)
    abstract fun deliverPurchase(product: Product, transaction: Transaction)
    abstract fun startRestore()

    /**
     * Builds the server request that onPurchaseSuccess sends through TransferManager.requestAsync.
     */
    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Transaction): HttpRequest

    fun onProductsLoaded(products: List<*>, invalidProducts: LinkedList<*>) {
        val details = "loaded products: ${products.size}, invalid products: ${invalidProducts.size}"
        MRGSLog.d("MRGSBilling#requestProductsInfo success: $details")
        // Each item is cast to Product and cached by sku before the delegate is notified, so
        // findProduct already sees it when the delegate or an auto-restore runs.
        for (p in products) {
            val product = p as Product
            MRGSLog.d(product.toString())
            this@AbstractGoogleBilling.products[product.sku] = product
        }
        MRGSLog.d("total loaded products: ${this@AbstractGoogleBilling.products.count()}")
        // The response carries both the loaded and the invalid products.
        val response: BankProductsResponse = BankProductsResponse.newInstance(products, invalidProducts)
        MRGSThreadUtil.runOnUiThread(Runnable { notifyProductsLoaded(this, response) })
    }

    /**
     * Also reached from requestProductsInfo on invalid input, so that case counts as a
     * loading-failed metric too.
     */
    fun onProductsLoadingFailed(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: ${error}")
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread(Runnable { notifyProductsLoadingFailed(this, error) })
    }

    /**
     * A transaction the validator already holds for this user goes straight to
     * handlePurchaseSuccess, one already being validated is ignored, and any other starts an async
     * validation request.
     */
    fun onPurchaseSuccess(product: Product, transaction: Transaction) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")
        val transactionId = transaction.transactionId
        val currentUserId = MRGSUsers.getInstance().getCurrentUserId().orEmpty()

        if (validator.hasValidTransaction(transactionId, currentUserId)) {
            handlePurchaseSuccess(product, transaction)
            return
        }
        if (validatingTransactionIds.contains(transactionId)) {
            val message = "skip validation, cause: validation is already running for $transactionId"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $message")
            return
        }
        validatingTransactionIds.add(transactionId)
        BillingMetrics.logStartValidationEvent()
        val request = createValidationRequest(product, transaction)
        // Both callbacks remove the id first, so the same transaction can be validated again once
        // this request has ended.
        TransferManager.requestAsync(request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                validatingTransactionIds.remove(transactionId)
                BillingMetrics.logValidationFailedEvent()
                // A network failure maps to error code 6 with the exception message.
                val error = MRGSBillingError.MRGSBillingError(6, e.message)
                onPurchaseFailed(error, product, transaction)
            }

            override fun onResponse(call: Call, response: HttpResponse) {
                validatingTransactionIds.remove(transactionId)
                if (response.isSuccessful) {
                    BillingMetrics.logValidationSuccessEvent()
                    // A successful response hands the purchase to the subclass deliverPurchase; no
                    // success is reported from this method directly.
                    MRGSThreadUtil.runOnUiThread(Runnable { deliverPurchase(product, transaction) })
                } else {
                    BillingMetrics.logValidationInvalidEvent()
                    val error = BillingUtils.createError(response)
                    onPurchaseFailed(error, product, transaction)
                }
            }
        })
    }

    /**
     * Products whose type is "cons" are not recorded in the validator, so a later
     * onPurchaseSuccess for the same transaction validates again. All others are saved under the
     * transaction id and current user, so repeats skip validation.
     */
    fun handlePurchaseSuccess(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction")
        val isConsumableSubscription = product.type == "cons"
        if (!isConsumableSubscription) {
            val key = transaction.transactionId
            val currentUserId = MRGSUsers.getInstance().getCurrentUserId().orEmpty()
            validator.save(TransactionRecord(key, currentUserId))
        }
        val payload = transaction.payload.orEmpty()
        val result = BankPurchaseResult(product, transaction, payload)
        MRGSThreadUtil.runOnUiThread(Runnable { notifyPurchaseSuccess(this@AbstractGoogleBilling, result, transaction) })
    }

    /**
     * Logs to MRGSPayLog and passes the error text to its sendToServer before notifying. The
     * transaction is null for failures raised before a purchase exists, and then the payload is
     * empty.
     */
    fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, transaction: BaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $error")
        MRGSPayLog.log("PurchaseFailed", "message: ${error.errorText}", product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val payload: String = transaction?.payload.orEmpty()
        val result: BankPurchaseResult = BankPurchaseResult(product, transaction, error, payload)
        MRGSThreadUtil.runOnUiThread(Runnable { notifyPurchaseFailed(this@AbstractGoogleBilling, result, transaction) })
    }

    /**
     * Always reports error code 0; the transaction contributes only its payload, and the result is
     * built without it.
     */
    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: PurchaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        val payload: String = transaction?.payload.orEmpty()
        val error: MRGSError = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        val result: BankPurchaseResult = BankPurchaseResult(product, error, payload)
        MRGSThreadUtil.runOnUiThread(Runnable { notifyPurchaseCanceled(this@AbstractGoogleBilling, result) })
    }

    /**
     * Counts as handled for a restore, like success and failure, through notifyPendingPurchase.
     */
    fun onPurchasePending(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        val payload = transaction.payload.orEmpty()
        val result: BankPurchaseResult = BankPurchaseResult(product, transaction, payload)
        MRGSThreadUtil.runOnUiThread(Runnable { notifyPendingPurchase(this@AbstractGoogleBilling, result, transaction) })
    }

    fun onTransactionsRestored(transactions: ArrayList<out BaseTransaction>) {
        // Completes the restore at once: onTransactionHandled(null) finds restoringTransactionIds
        // empty because restoreTransaction cleared it.
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            onTransactionHandled(null)
            return
        }
        // All ids are registered before any is processed, because each handled outcome removes its
        // id and completion fires as soon as the set is empty. For example, ids A, B and C are
        // added, each outcome removes one, and completion fires only after the third.
        val toCache: List<String> = transactions.map { it.transactionId }
        restoringTransactionIds.addAll(toCache)

        for (transaction: BaseTransaction in transactions) {
            val productId = transaction.productId
            val product = findProduct(productId)
            // A transaction for an uncached product is reported as failed under its restored id,
            // which also removes it from the pending restore set.
            if (product == null) {
                val invalidProduct = BillingProduct(productId)
                val error: MRGSError = MRGSBillingError.unknownProduct(productId)
                onPurchaseFailed(error, invalidProduct, transaction)
                continue
            }

            when (transaction.status) {
                // This goes through validation, so its removal from the restore set waits for the
                // validation outcome.
                BaseTransaction.TransactionStatus.PURCHASED -> {
                    onPurchaseSuccess(product, transaction as Transaction)
                }
                BaseTransaction.TransactionStatus.PENDING -> {
                    onPurchasePending(product, transaction)
                }
                BaseTransaction.TransactionStatus.FAILED -> {
                    val error: MRGSError = MRGSBillingError.MRGSBillingError(0, "Transaction failed with status: ${transaction.errorCode}")
                    onPurchaseFailed(error, product, transaction)
                }
            }
        }
    }

    /**
     * Outside a restore restoreRunning is false, so this only removes the id; during a restore,
     * the last removal clears the flag and reports completion.
     */
    private fun onTransactionHandled(transaction: BaseTransaction?) {
        transaction?.let { restoringTransactionIds.remove(transaction.transactionId) }
        if (restoreRunning.get() && restoringTransactionIds.isEmpty()) {
            restoreRunning.set(false)
            MRGSThreadUtil.runOnUiThread(Runnable { notifyRestoreCompleted(this@AbstractGoogleBilling) })
        }
    }

    fun findProduct(id: String?): Product? {
        if (id.isNullOrEmpty()) {
            return null
        }
        return products[id]
    }

    /**
     * These helpers run through runOnUiThread; a null delegate skips the callback, but
     * onTransactionHandled still runs.
     */
    companion object {
        private fun notifyProductsLoaded(billing: AbstractGoogleBilling<*, *>, response: BankProductsResponse) {
            billing.delegate?.onReceiveProductsResponse(response)
            // With autoRestore on, every successful load starts a restore; restoreTransaction
            // ignores it if one is already running.
            if (billing.autoRestore) {
                billing.restoreTransaction()
            }
        }

        private fun notifyProductsLoadingFailed(billing: AbstractGoogleBilling<*, *>, error: MRGSError) {
            billing.delegate?.onReceiveProductsError(BankProductsResponse.newInstance(error))
        }

        private fun notifyPurchaseSuccess(billing: AbstractGoogleBilling<*, *>, result: BankPurchaseResult, transaction: BaseTransaction) {
            billing.delegate?.onReceiveSuccessfulPurchase(result)
            billing.onTransactionHandled(transaction)
        }

        private fun notifyPurchaseCanceled(billing: AbstractGoogleBilling<*, *>, result: BankPurchaseResult) {
            billing.delegate?.onReceiveCancelledPurchase(result)
        }

        private fun notifyPurchaseFailed(billing: AbstractGoogleBilling<*, *>, result: BankPurchaseResult, transaction: BaseTransaction?) {
            billing.delegate?.onReceiveFailedPurchase(result)
            billing.onTransactionHandled(transaction)
        }

        private fun notifyPendingPurchase(billing: AbstractGoogleBilling<*, *>, result: BankPurchaseResult, transaction: BaseTransaction) {
            billing.delegate?.onReceivePendingPurchase(result)
            billing.onTransactionHandled(transaction)
        }

        private fun notifyRestoreCompleted(billing: AbstractGoogleBilling<*, *>) {
            billing.delegate?.onTransactionsRestoreCompleted()
        }
    }
}
