/*
 * Runs in-app purchases on the Play Billing Library's BillingClient. It connects to the store,
 * loads product details into a cache, launches purchase and subscription-change flows, and sends
 * each completed purchase to a receipt-check server request. After that check it consumes or
 * acknowledges the purchase and reports every outcome to one delegate on the UI thread. Work that
 * needs a connection goes through executeServiceRequest: it runs at once when connected, otherwise
 * it is queued and a connection is started, and onBillingSetupFinished drains the queue whatever
 * the setup result. The class keeps shared state across calls: the product cache, the request and
 * result of the current purchase, the skus awaiting server verification, and a countdown of
 * purchases being restored.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PurchaseRestorer
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.billing.internal.PurchaseValidator
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One object is the BillingClient's purchase listener and connection listener, and also receives
 * lifecycle events and the server's validation answers through requestSuccess and requestFail.
 * Callbacks arrive on library, executor, background and UI threads, so flags shared between them
 * are volatile and collections are concurrent.
 */
internal class GoogleBilling : MRGSBilling(), BillingStarter, PurchasesUpdatedListener, BillingClientStateListener, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * When true, every successful product load calls restoreTransaction right after the delegate
     * has been told about the products.
     */
    private var autoRestoreTransactions = false
    /**
     * Set only by onBillingSetupFinished when the result is OK. Cleared by
     * onBillingServiceDisconnected. isBillingAvailable also requires billingClient.isReady.
     */
    @Volatile private var connected = false
    /**
     * Stops connectToService from starting a second connection while one is in progress. It is
     * reset both when setup finishes and when the service disconnects.
     */
    @Volatile private var connecting = false
    /**
     * True from the start of restoreTransaction until purchasesToBeRestored has been counted down
     * to empty, or until the restore finds no purchases. A second restore call is ignored while it
     * is set.
     */
    @Volatile private var restoreTransactionRunning = false
    /**
     * Empty means every delegate callback below is skipped without notice.
     */
    private var delegate = Optional.empty<MRGSBillingDelegate>()
    /**
     * Stores records of transactions that were already checked and completed, keyed by transaction
     * id and user id. purchaseComplete looks here to report success without a new server check.
     */
    private val transactions = PurchaseValidator()
    /**
     * Product cache keyed by sku, filled by requestProductsInfo. Buying, changing and server
     * answers all need the sku to be present here; entries are only added or replaced, never
     * removed.
     */
    private val products = ConcurrentHashMap<String, MRGSGoogleBillingProduct>()
    /**
     * Runnables waiting for a connection. proceedRequestQueue takes a snapshot, clears the queue,
     * then posts each runnable to the UI thread in order.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<Runnable>()
    /**
     * Used as a countdown during restore: each success, failure or pending callback polls one
     * element, and the emptied queue ends the restore.
     */
    private val purchasesToBeRestored = ConcurrentLinkedQueue<Purchase>()
    /**
     * The most recent buy or change request. Cancel and error paths that receive no purchase list
     * fall back to its product id and payload.
     */
    private var currentPurchaseRequest = Optional.empty<MRGSBankPurchaseRequest>()
    /**
     * Holds the result built by purchaseComplete while the server check runs. The consume or
     * acknowledge step delivers it later, so there is only one slot, and the last purchase that
     * needed checking owns it.
     */
    private var currentPurchaseResult = Optional.empty<MRGSBankPurchaseResult>()
    private val billingClient: BillingClient
    /**
     * Single thread used only to call startConnection, so connection attempts are never run from
     * the caller's thread.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Skus whose receipt has been sent for checking and not yet answered. sendRequestToServer
     * sends nothing for a sku already in this list. The server answer handlers remove the sku, or
     * clear the whole list when the sku is not cached. The list is synchronized because it is
     * touched from several threads.
     */
    private val productsOnVerification = Collections.synchronizedList(ArrayList<String>())
    /**
     * Developer payload per sku. It is stored before a flow is launched and read back when
     * building success, pending, cancel and failure results.
     */
    private val payloads = PayloadStorage()

    init {
        MRGSLog.d("MRGSGoogleBilling init")
        // Built with the application context. enablePendingPurchases lets purchases arrive in the
        // PENDING state, and the listener routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases()
                .setListener(this).build()
    }

    /**
     * Second step for products whose type is not "cons", run after the server confirms the
     * receipt. It finds the owned purchase for the sku and acknowledges it if needed, then saves a
     * TransactionRecord so a later purchaseComplete for the same transaction and user skips the
     * server. Only then does it deliver currentPurchaseResult. Any failure along the way goes to
     * requestFail with this product.
     */
    private fun acknowledgeBoughtItemAsync(product: MRGSGoogleBillingProduct) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground {
            // Only a product typed "subs" is looked up among subscriptions; every other type,
            // including "cons", is looked up among in-app purchases.
            billingClient.queryPurchasesAsync(if (product.type == "subs") "subs" else "inapp") { queryResult, purchases ->
                if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    requestFail(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with error: $queryResult"), product)
                    return@queryPurchasesAsync
                }
                // Matches on the first sku of each purchase only.
                val purchaseOptional = MRGSCollections.find(purchases, product.sku) { p, sku -> getSkuFromPurchase(p) == sku }
                if (!purchaseOptional.isPresent) {
                    requestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product)
                    return@queryPurchasesAsync
                }
                val purchase = purchaseOptional.get()
                // A purchase without an order id still gets a record, with an empty id.
                val transactionId = if (MRGSStringUtils.isNotEmpty(purchase.orderId)) purchase.orderId else ""
                val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                val transactionRecord = TransactionRecord(transactionId, currentUserId)
                // An already acknowledged purchase must not be acknowledged again, so it goes
                // straight to saving and reporting.
                if (purchase.isAcknowledged) {
                    transactions.save(transactionRecord)
                    callPurchaseSuccessfulDelegate(currentPurchaseResult)
                    return@queryPurchasesAsync
                }
                val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(params) { billingResult ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        requestFail(MRGSBillingError.GoogleBillingError(billingResult.responseCode, "onAcknowledgePurchaseResponse with error: ${billingResult.toString()}"), product)
                        return@acknowledgePurchase
                    }
                    transactions.save(transactionRecord)
                    callPurchaseSuccessfulDelegate(currentPurchaseResult)
                }
            }
        }
    }

    /**
     * A later load of the same sku replaces the cached product, including any transaction fields
     * purchaseComplete had set on it.
     */
    private fun addProductInfo(item: MRGSGoogleBillingProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item)
        products[item.getSku()] = item
        MRGSLog.d("size: " + products.size)
    }

    /**
     * Checks run in this order: the product is cached, an activity exists, a user is signed in,
     * and the payload fits in 255 bytes. Each failure ends in a single failed-purchase callback.
     * currentPurchaseRequest is set before the checks, so cancel and error paths know the sku even
     * when a check fails. If the flow starts, the outcome arrives later at onPurchasesUpdated.
     */
    private fun buyItemInternal(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        currentPurchaseRequest = Optional.of(request)
        val activity = MRGService.getInstance().currentActivity
        val productOptional = getProductInfoInternal(request.getProductId())
        if (!productOptional.isPresent) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId()), BillingProduct(request.getProductId()))
            return
        }
        val product = productOptional.get()
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product)
            return
        }
        val currentUserIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!currentUserIdOptional.isPresent) {
            requestFail(MRGSBillingError.unknownUser(), product)
            return
        }
        val developerPayload = request.getDeveloperPayload().orElse(null)
        // The limit counts UTF-8 bytes, not characters. For example, 127 two-byte characters give
        // 254 bytes and pass, while 128 give 256 bytes and fail.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product)
            return
        }
        // Stored before the flow starts, because the purchase callbacks only know the sku and read
        // the payload back by it.
        payloads.putPayload(request.getProductId(), developerPayload)
        executeServiceRequest {
            BillingMetrics.logPurchasingEvent()
            val flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails())
            // The account id comes from the request if set, otherwise from the md5 of the current
            // user id. It stays null only when that user id is empty.
            var accountId = request.getObfuscatedAccountId()
            if (MRGSStringUtils.isEmpty(accountId)) {
                accountId = if (MRGSStringUtils.isNotEmpty(currentUserIdOptional.get())) MRGS.md5(currentUserIdOptional.get()) else null
            }
            if (MRGSStringUtils.isNotEmpty(accountId)) {
                MRGSLog.vp("setObfuscatedAccountId: $accountId")
                flowParamsBuilder.setObfuscatedAccountId(accountId)
            }
            // A profile id is sent only together with an account id.
            if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
                MRGSLog.vp("setObfuscatedProfileId: ${request.getObfuscatedProfileId()}")
                flowParamsBuilder.setObfuscatedProfileId(request.getObfuscatedProfileId())
            }
            // Only a failure to start the flow is handled here. An OK result means the outcome
            // will come later through onPurchasesUpdated.
            val billingResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build())
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val logMessage = if (MRGSStringUtils.isNotEmpty(billingResult.debugMessage))
                    "launchBillingFlow with debugMessage: ${billingResult.debugMessage}"
                else
                    "launchBillingFlow with responseCode: ${billingResult.responseCode}"
                requestFail(MRGSBillingError.GoogleBillingError(billingResult.responseCode, logMessage), product)
            }
        }
    }

    /**
     * Posted to the UI thread. The auto-restore runs after the delegate has seen the products, so
     * the cache is already filled when restoreTransaction checks it.
     */
    private fun callLoadProductsFinishedDelegate(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(response)
            }
            if (autoRestoreTransactions) {
                restoreTransaction()
            }
        }
    }

    /**
     * Load errors never trigger auto-restore.
     */
    private fun callLoadProductsFinishedFailedDelegate(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }

    /**
     * A cancel does not count down an ongoing restore, unlike the failed, pending and successful
     * callbacks.
     */
    private fun callPurchaseCanceledDelegate(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    private fun callPurchaseFailedDelegate(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveFailedPurchase(result)
            }
            callTransactionRestoreCompleteIfNeed()
        }
    }

    private fun callPurchasePendingDelegate(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceivePendingPurchase(result)
            }
            callTransactionRestoreCompleteIfNeed()
        }
    }

    /**
     * An empty result sends no callback and does not count down a restore either.
     */
    private fun callPurchaseSuccessfulDelegate(result: Optional<MRGSBankPurchaseResult>) {

        if (!result.isPresent) return

        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveSuccessfulPurchase(result.get())
            }
            callTransactionRestoreCompleteIfNeed()
        }
    }

    private fun callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    /**
     * Example: a restore queues three purchases. The first two callbacks poll the queue down to
     * one and then zero entries, but only the callback that leaves it empty clears the flag and
     * reports completion. This is the third poll, because the first poll removes one of three.
     * Every success, failure or pending callback made while the flag is set counts, whichever
     * purchase it is about.
     */
    private fun callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll()
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false
                callTransactionRestoreComplete()
            }
        }
    }

    /**
     * A subscription change needs both skus in the cache. The payload is written onto the cached
     * product object for the new sku, so it stays there for later reads.
     */
    private fun changeItem(newSubscriptionSku: String, oldSubscriptionSku: String, developerPayload: String) {
        MRGSLog.function()
        val newProductOptional = getProductInfoInternal(newSubscriptionSku)
        val oldProductOptional = getProductInfoInternal(oldSubscriptionSku)
        if (!newProductOptional.isPresent || !oldProductOptional.isPresent) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null)
            return
        }
        val newProduct = newProductOptional.get()
        val oldProduct = oldProductOptional.get()
        newProduct.developerPayload = developerPayload
        changeItemInternal(newProduct, oldProduct)
    }

    /**
     * After the activity, user and payload checks, and once connected, it looks up the owned
     * subscription that contains the old sku to get its purchase token. It then launches a
     * replacement flow for the new product. The result arrives at onPurchasesUpdated like an
     * ordinary purchase.
     */
    private fun changeItemInternal(newPurchase: MRGSGoogleBillingProduct, oldPurchase: MRGSGoogleBillingProduct) {
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), newPurchase)
            return
        }

        // Recorded after the activity check, so a missing activity leaves the previous request in
        // place.
        currentPurchaseRequest = Optional.of(MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.developerPayload))
        if (!MRGSUsers.getInstance().currentUserIdOptional.isPresent) {
            requestFail(MRGSBillingError.unknownUser(), newPurchase)
            return
        }

        val developerPayload = newPurchase.developerPayload
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase)
            return
        }

        executeServiceRequest {
            MRGSThreadUtil.invokeInBackground {
                // The query answers on a library thread. The inner executeServiceRequest moves the
                // flow launch back to the UI thread and reconnects if the connection was lost in
                // between.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { queryResult, purchases ->
                    if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        requestFail(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with error: ${queryResult.toString()}"), oldPurchase)
                        return@queryPurchasesAsync
                    }
                    // Unlike the first-sku lookups elsewhere, this one matches any sku listed in
                    // the purchase.
                    val purchaseOptional = MRGSCollections.find(purchases, oldPurchase.sku) { p, sku -> p.skus.contains(sku) }
                    if (!purchaseOptional.isPresent) {
                        requestFail(MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription"), oldPurchase)
                        return@queryPurchasesAsync
                    }
                    val purchase = purchaseOptional.get()

                    payloads.putPayload(newPurchase.getSku(), newPurchase.developerPayload)
                    executeServiceRequest {
                        // IMMEDIATE_WITH_TIME_PRORATION makes the replacement take effect at once,
                        // with the remaining time of the old subscription credited to the new one,
                        // as defined by the library.
                        val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(purchase.purchaseToken)
                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                .build()
                        val params = BillingFlowParams.newBuilder()
                                .setSkuDetails(newPurchase.getSkuDetails())
                                .setSubscriptionUpdateParams(updateParams)
                                .build()
                        val billingResult = billingClient.launchBillingFlow(activity, params)
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            requestFail(MRGSBillingError.GoogleBillingError(billingResult.responseCode, "launchBillingFlow with error: ${billingResult.toString()}"), newPurchase)
                        }
                    }
                }
            }


        }

    }

    /**
     * Does nothing while connected or connecting. startConnection runs on the single-thread
     * executor. An exception thrown there is turned into an ERROR result and passed to
     * onBillingSetupFinished, so the connecting flag is reset and queued requests are still
     * drained.
     */
    private fun connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=$connected connecting=$connecting")
        if (connected || connecting) {
            return
        }

        connecting = true
        Log.d("MRGSGoogleBilling", "startConnection")
        executor.execute {
            try {
                billingClient.startConnection(this)
            } catch (e: Exception) {
                Log.e("MRGSGoogleBilling", "connection failed: $e")
                val message = e.message
                onBillingSetupFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage(if (!MRGSStringUtils.isEmpty(message)) message else "Couldn't make the billing connection")
                        .build())
            }
        }
    }

    /**
     * Second step for products typed "cons" after the server confirms the receipt. It finds the
     * in-app purchase by its first sku, consumes it, and then delivers currentPurchaseResult. No
     * TransactionRecord is saved on this path.
     */
    private fun consumeBoughtItemAsync(product: MRGSGoogleBillingProduct) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { queryResult, purchases ->
                if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    requestFail(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with debugMessage: $queryResult"), product)
                    return@queryPurchasesAsync
                }
                val purchaseOptional = MRGSCollections.find(purchases, product.sku) { p, sku -> getSkuFromPurchase(p) == sku }
                if (!purchaseOptional.isPresent) {
                    requestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product)
                    return@queryPurchasesAsync
                }
                val purchase = purchaseOptional.get()
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.consumeAsync(params) { billingResult, _ ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        callPurchaseSuccessfulDelegate(currentPurchaseResult)
                    } else {
                        requestFail(MRGSBillingError.GoogleBillingError(billingResult.responseCode, "consumeAsync with error: ${billingResult.toString()}"), product)
                    }
                }
            }
        }
    }

    /**
     * When billing is available the runnable is posted to the UI thread. Otherwise it waits in the
     * queue and runs after the next setup finishes, even if that setup failed.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            googleRequestQueue.add(runnable)
            connectToService()
        }
    }

    /**
     * A null sku, or a sku not in the cache, gives an empty Optional.
     */
    private fun getProductInfoInternal(sku: String?): Optional<MRGSGoogleBillingProduct> {
        MRGSLog.function()
        return if (sku != null && products.containsKey(sku)) {
            val item = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is: null")
            Optional.empty()
        }
    }

    /**
     * Takes the first sku in the purchase, so purchases are treated as single-product. An empty
     * sku list would throw.
     */
    private fun getSkuFromPurchase(purchase: Purchase) = purchase.skus[0]

    /**
     * Prints each value at verbose-private level, labelled by the parameter names.
     */
    private fun logPurchase(purchaseInfo: String?, purchaseData: String?, dataSignature: String?, payload: String?) {
        MRGSLog.vp("purchaseData = $purchaseData")
        MRGSLog.vp("dataSignature = $dataSignature")
        MRGSLog.vp("purchaseInfo = $purchaseInfo")
        MRGSLog.vp("payload = $payload")
    }

    /**
     * A purchased state goes on to the server check, a pending state is reported as pending, and
     * the unspecified state becomes a failure. Any other value is ignored.
     */
    private fun proceedPurchase(purchase: Purchase) {
        MRGSLog.function()
        when(purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // If item is purchased
                purchaseComplete(purchase)
            }
            Purchase.PurchaseState.PENDING -> purchasePending(purchase)
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(getSkuFromPurchase(purchase)))
            }
        }
    }

    /**
     * The purchases are copied and handled one after another in a single background task, keeping
     * the order the library gave them.
     */
    private fun proceedPurchasesAsync(purchases: List<Purchase>) {
        MRGSLog.function()
        val purchasePollable = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { while (purchasePollable.isNotEmpty()) proceedPurchase(purchasePollable.poll()) }
    }

    /**
     * With a purchase list, one failure is reported per purchase; if the sku is not cached, a bare
     * BillingProduct built from it is used. Without a list, the sku comes from
     * currentPurchaseRequest, or "" if there is none, and the product is null when that sku is not
     * cached.
     */
    private fun proceedPurchasesError(purchases: Optional<List<Purchase>>, errorCode: Int, logMessage: String) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $logMessage")
        if (purchases.isPresent) {
            for (purchase in purchases.get()) {
                val error = MRGSBillingError.GoogleBillingError(errorCode, logMessage)
                val productOptional = getProductInfoInternal(getSkuFromPurchase(purchase))
                requestFail(error, if (productOptional.isPresent) productOptional.get() else BillingProduct(getSkuFromPurchase(purchase)))
            }
        } else {
            val productOptional = getProductInfoInternal(if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().getProductId() else "")
            requestFail(MRGSBillingError.GoogleBillingError(errorCode, logMessage),  if (productOptional.isPresent) productOptional.get() else null)
        }
    }

    /**
     * The snapshot and clear let runnables that queue more work add to an empty queue instead of
     * being drained again in this pass.
     */
    private fun proceedRequestQueue() {
        val queue = LinkedList(googleRequestQueue)
        googleRequestQueue.clear()
        while (queue.isNotEmpty()) {
            MRGSThreadUtil.runOnUiThread(queue.poll())
        }
    }

    /**
     * The product must be cached. Its transaction id, raw purchase data and purchase token are
     * written onto the cached object before the result is built. If a record for this transaction
     * id and the current user already exists, success is reported at once, with no server check
     * and no consume or acknowledge. Otherwise the result waits in currentPurchaseResult until the
     * server answers.
     */
    private fun purchaseComplete(purchase: Purchase) {

        MRGSLog.function()
        val purchaseProductOptional = getProductInfoInternal(getSkuFromPurchase(purchase))
        if (!purchaseProductOptional.isPresent) {
            // The same cache lookup just came back empty, so the failure carries a null product.
            requestFail(MRGSBillingError.MRGSBillingError(3, "purchaseComplete failed, cause. Couldn't find product in cache."), getProductInfo(getSkuFromPurchase(purchase)))
            return
        }
        val purchaseProduct = purchaseProductOptional.get()


        val details = purchaseProduct.getSkuDetailsOriginalJson()
        val purchaseData = purchase.originalJson
        val signature = purchase.signature
        val payload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("")
        logPurchase(details, purchaseData, signature, payload)
        sendPurchaseToTracker(details, purchaseData, signature)

        val transaction = BankTransaction.fromPurchase(purchase)
        purchaseProduct.transactionId = transaction.getTransactionId()
        purchaseProduct.rawPurchaseInfo = transaction.getRawPurchaseResult()
        purchaseProduct.purchaseToken = purchase.purchaseToken

        val result = Optional.of<MRGSBankPurchaseResult>(BankPurchaseResult(purchaseProduct.getSku(), purchaseProduct, transaction, payload))
        if (transactions.hasValidTransaction(transaction.getTransactionId(), MRGSUsers.getInstance().currentUserIdOptional.orElse(""))) {
            callPurchaseSuccessfulDelegate(result)
        } else {
            currentPurchaseResult = result
            sendRequestToServer(purchase, purchaseProduct, payload)
        }
    }

    /**
     * Pending purchases are reported as they are, with no server check. The callback still counts
     * down a running restore.
     */
    private fun purchasePending(purchase: Purchase) {
        val transaction = BankTransaction.fromPurchase(purchase)
        val productOptional = getProductInfoInternal(getSkuFromPurchase(purchase))
        val product: MRGSBillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(getSkuFromPurchase(purchase))
        val payload = payloads.getPayload(getSkuFromPurchase(purchase))
        callPurchasePendingDelegate(BankPurchaseResult(getSkuFromPurchase(purchase), product, transaction, payload.orElse("")))
    }

    private fun sendPurchaseToTracker(skuDetailsOriginalJson: String?, purchaseJson: String?, signature: String?) {
        MRGSMobTrackingDispatcher.dispatchPurchase(skuDetailsOriginalJson, purchaseJson, signature)
    }

    /**
     * Builds one receipt-check request and queues it for sending. The answer comes back through
     * requestSuccess or requestFail with the sku. The request is skipped entirely while the same
     * sku is already awaiting verification, so that purchase gets no callback until the check in
     * flight ends.
     */
    private fun sendRequestToServer(purchase: Purchase,
                                    product: MRGSGoogleBillingProduct,
                                    developerPayload: String?) {

        if (!productsOnVerification.contains(getSkuFromPurchase(purchase))) {
            // The receipt is a JSON object with two fields, the purchase signature and the
            // purchase's original JSON.
            val transactionReceipt = MRGSJson.stringWithMap(MRGSMap()
                    .addObject("signature", purchase.signature)
                    .addObject("data", purchase.originalJson))

            val skuDetailsOriginalJson = product.getSkuDetailsOriginalJson()
            val originalJson = purchase.originalJson
            val signature = purchase.signature

            val request = MRGSRequest.BankCheckReceipt(false)
            request.setGooglePurchaseInfo(skuDetailsOriginalJson, originalJson, signature)
            // Micros are converted to units. For example, 1990000 micros becomes 1.99 together
            // with the currency code. Without positive micros or a currency code, the product's
            // price text is sent instead.
            if (product.getSkuDetails().priceAmountMicros > 0
                    && !MRGSStringUtils.isEmpty(product.getSkuDetails().priceCurrencyCode)) {
                request.setPrice(product.getSkuDetails().priceAmountMicros * 1e-06, product.getSkuDetails().priceCurrencyCode)
            } else {
                request.setPrice(product.price)
            }
            request.setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(product.transactionId)
                    .setDeveloperPayload(developerPayload)
                    .setQuantity(purchase.quantity)
                    .setBilling("google")

            // For products typed "cons", the user id is read back from the stored payload when
            // possible, falling back to the current user. Every other type uses the current user.
            if (product.type == "cons") {
                request.setUserId(payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase))
                        .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse("")))
            } else {
                request.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
            }

            // An empty order id marks the request with the promo flag.
            if (MRGSStringUtils.isEmpty(purchase.orderId)) {
                request.setPromoFlag(true)
            }

            // The introductory price uses the same micros-to-units rule, paired with the regular
            // price's currency code.
            if (product.hasIntroductoryPrice()) {

                if (product.getSkuDetails().introductoryPriceAmountMicros > 0
                        && !MRGSStringUtils.isEmpty(product.getSkuDetails().priceCurrencyCode)) {
                    request.addOfferPrice(product.getSkuDetails().introductoryPriceAmountMicros * 1e-06, product.getSkuDetails().priceCurrencyCode)
                } else {
                    request.addOfferPrice(product.getSkuDetails().introductoryPrice)
                }
            }

            request.setProductType(product.type)
            MRGSLog.d("billing params2Send = ${request.build()}")
            // Marked before the request is queued, so a purchase update for the same sku that
            // arrives meanwhile is not sent twice.
            productsOnVerification.add(getSkuFromPurchase(purchase))
            MRGSTransferManager.addToSendingBuffer(request)

        }

    }

    /**
     * With a purchase list, each purchase gets a cancel result that carries its transaction.
     * Without one, a single cancel result carries a "User canceled purchase" error and the sku and
     * payload of currentPurchaseRequest; the product is null and the sku "" when there was no
     * request.
     */
    private fun userCanceledPurchases(purchases: Optional<List<Purchase>>) {
        MRGSLog.function()
        if (purchases.isPresent) {
            for (purchase in purchases.get()) {
                val sku = getSkuFromPurchase(purchase)
                val transaction = BankTransaction.fromPurchase(purchase)
                val productOptional = getProductInfoInternal(sku)
                val product: MRGSBillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(sku)
                val payload = payloads.getPayload(sku)
                callPurchaseCanceledDelegate(BankPurchaseResult(product.getSku(), product, transaction, payload.orElse("")))
            }
        } else {
            val product = if (currentPurchaseRequest.isPresent) BillingProduct(currentPurchaseRequest.get().getProductId()) else null
            val sku = product?.getSku() ?: ""
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
            val developerPayload = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().getDeveloperPayload() else Optional.of("")
            // Handles both a null Optional and an empty one by falling back to "".
            val payload = if (developerPayload == null || !developerPayload.isPresent) "" else developerPayload.get()
            callPurchaseCanceledDelegate(BankPurchaseResult(sku, product, error, payload))
        }
    }

    override fun autoRestoreTransactions(autoRestoreTransactions: Boolean) {
        MRGSLog.d("autoRestoreTransactions is " + if (autoRestoreTransactions) "enabled" else "disabled")
        this.autoRestoreTransactions = autoRestoreTransactions
    }

    override fun buyItem(sku: String) {
        MRGSLog.function()
        buyItem(sku, "")
    }

    /**
     * Returns a copy, so later cache changes do not alter the list the caller holds.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return getProductInfoInternal(sku).orElse(null)
    }

    /**
     * The context is not used; only the live connection state counts.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        MRGSLog.function()
        return isBillingAvailable()
    }

    /**
     * Only resets the flags. Reconnection happens on the next executeServiceRequest,
     * startConnection or onStart.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * The queue is drained on failure too, so waiting work runs and reports its own errors instead
     * of staying queued.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        connected = result.responseCode == BillingClient.BillingResponseCode.OK
        if (connected) {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")
        } else {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + result.debugMessage)
        }
        proceedRequestQueue()
    }

    /**
     * An OK code with a null list falls into the error branch. A cancel with or without purchases
     * goes to userCanceledPurchases, and every other code is reported as a failure per purchase or
     * for the current request.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        MRGSLog.function()
        when {
            result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                BillingMetrics.logPurchasedEvent()
                proceedPurchasesAsync(purchases)
            }
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                BillingMetrics.logCanceledEvent()
                userCanceledPurchases(Optional.ofNullable(purchases))
            }
            else -> {
                BillingMetrics.logFailedEvent()
                val logMessage = if (MRGSStringUtils.isNotEmpty(result.debugMessage)) {
                    "onPurchasesUpdated with debugMessage: ${result.debugMessage}"
                } else {
                    "onPurchasesUpdated with responseCode: ${result.responseCode}"
                }
                proceedPurchasesError(Optional.ofNullable(purchases), result.responseCode, logMessage)
            }
        }
    }

    /**
     * Connecting on start means purchase updates and queued work can be handled as soon as the app
     * is visible.
     */
    override fun onStart() {
        connectToService()
    }

    /**
     * The connection is kept open while stopped.
     */
    override fun onStop() {
        MRGSLog.function()
    }

    /**
     * The app's package name fills the placeholder of the subscription page address, which is then
     * opened in a view intent.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val url = String.format(PLAY_STORE_SUBSCRIPTION_URL, activity.packageName)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        activity.startActivity(intent)
    }

    /**
     * The code is appended to the redeem address as given. Nothing happens when there is no
     * current activity.
     */
    override fun redeemPromoCode(code: String?) {
        val activity = MRGService.getInstance().currentActivity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=$code"))
        activity?.startActivity(intent)
    }

    /**
     * Server-side failure for a receipt check. The sku is the one given, or else the current
     * request's. A cached sku is removed from the verification list; an unknown one clears the
     * whole list. The failure is then reported with the cached product, or with null.
     */
    override fun requestFail(code: Int, message: String?, sku: String?, params: MRGSMap?) {

        val currentPurchaseSku = sku ?: if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().getProductId() else null

        val productOptional = getProductInfoInternal(currentPurchaseSku)
        if (productOptional.isPresent) {
            productsOnVerification.remove(currentPurchaseSku)
        } else {
            productsOnVerification.clear()
        }

        val error = MRGSBillingError.MRGSBillingError(code, message)
        requestFail(error, if (productOptional.isPresent) productOptional.get() else null)
    }

    /**
     * An empty request fails at once without connecting. Otherwise, once connected, the collector
     * queries details by type and caches every product returned. Requested skus missing from the
     * answer are reported as invalid ids; for example, requesting a, b and c with only a and c
     * returned gives invalid id b.
     */
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        if (productsRequest.isEmpty) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")))
            return
        }

        executeServiceRequest {
            SkuDetailsCollector(productsRequest, billingClient, object : SkuDetailsCollector.MRGSSkuDetailsListener {
                override fun onSkuDetailsResponse(products: List<MRGSGoogleBillingProduct>) {
                    for (product in products) {
                        addProductInfo(product)
                    }
                    val invalidIds = LinkedList<String>()
                    val validIds = HashSet<String>()
                    for (p in products) validIds.add(p.getSku())
                    for (px in productsRequest.getItems()) {
                        if (!validIds.contains(px.first)) {
                            invalidIds.add(px.first)
                        }
                    }
                    callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(products, invalidIds))
                }

                override fun onSkuDetailsError(error: MRGSError) {
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error))
                }
            }).collect()
        }
    }

    /**
     * Server confirmation of a receipt. Without a sku, it is recovered from the purchase info
     * stored under GOOGLE_ITEM in SENDING_PARAMS. A cached sku leaves the verification list and
     * goes on to consume or acknowledge. An unknown sku clears the list and is reported as a
     * failure.
     */
    override fun requestSuccess(answer: String?, sku: String?, map: MRGSMap) {
        MRGSLog.function(true)
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: $answer")

        val sendingParams = map.get("SENDING_PARAMS") as MRGSMap?
        var successfulPurchaseSku = sku
        if (MRGSStringUtils.isEmpty(successfulPurchaseSku) && sendingParams != null) {
            val purchaseInfo = sendingParams["GOOGLE_ITEM"] as String?
            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                successfulPurchaseSku = BillingProduct.createWithPurchaseInfo(purchaseInfo).getSku()
            }
        }
        val productOptional = getProductInfoInternal(successfulPurchaseSku)

        if (productOptional.isPresent) {
            productsOnVerification.remove(successfulPurchaseSku)
            requestSuccess(productOptional.get())
        } else {
            productsOnVerification.clear()
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: $successfulPurchaseSku"), BillingProduct(successfulPurchaseSku))
        }
    }

    /**
     * Needs loaded products and no restore already running. The flag is set before connecting,
     * which blocks repeated calls while a connection is pending. Owned purchases of both types are
     * collected in the background and each goes through proceedPurchase. Each resulting callback
     * counts down purchasesToBeRestored until completion is reported; if nothing is owned,
     * completion is reported at once.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        restoreTransactionRunning = true
        executeServiceRequest {
            MRGSThreadUtil.invokeInBackground {
                purchasesToBeRestored.clear()
                val tasks = Arrays.asList(*arrayOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS))
                PurchaseRestorer.create(billingClient, tasks)
                        .restore { purchases ->
                            if (purchases.isEmpty()) {
                                MRGSLog.d("restoreTransaction list is empty")
                                restoreTransactionRunning = false
                                callTransactionRestoreComplete()
                            } else {
                                purchasesToBeRestored.addAll(purchases)
                                for (purchase in purchasesToBeRestored) {
                                    proceedPurchase(purchase)
                                }
                            }
                        }
            }
        }
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun startConnection() {
        connectToService()
    }

    /**
     * The local flag alone can lag behind the client, so the client's own readiness is checked
     * too.
     */
    private fun isBillingAvailable(): Boolean {
        val available = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $available")
        return available
    }

    /**
     * A null sku fails at once with a null product. Otherwise the sku and payload are wrapped into
     * a request for the normal buy path.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        // Check sanity
        MRGSLog.function()
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null)
            return
        }
        buyItemInternal(MRGSBankPurchaseRequest(sku, developerPayload))
    }

    /**
     * Answers at once when connected. Otherwise the callback runs after the next setup finishes
     * and reports the availability at that moment, which is false if the setup failed.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (isBillingAvailable()) {
            callback?.onAvailable(this.isBillingAvailable())
        } else {
            executeServiceRequest { MRGSThreadUtil.runOnUiThread { callback?.onAvailable(this.isBillingAvailable()) } }
        }
    }

    /**
     * Logs the error text and sends it to the pay log server, then reports one failed purchase
     * built from the product's transaction data and stored payload. The sku is "" when the product
     * is null. Because it goes through callPurchaseFailedDelegate, it also counts down a running
     * restore.
     */
    private fun requestFail(e: MRGSError, productInfo: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server ${e.getErrorText()}", productInfo)
        MRGSPayLog.instance().sendToServer(e.getErrorText())
        val sku = productInfo?.getSku() ?: ""
        val transactionInfo = BillingUtils.toTransaction(productInfo)
        val payload = payloads.getPayload(productInfo?.getSku())
        callPurchaseFailedDelegate(BankPurchaseResult(sku, productInfo, transactionInfo, e, payload.orElse("")))
    }

    /**
     * A non-empty old subscription id turns the request into a subscription change, with a missing
     * payload becoming "". Any other request takes the normal buy path.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {

        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null)
            return
        }

        val oldSubscriptionId = request.getOldSubscriptionId()
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            // change item scenario
            changeItem(request.getProductId(), oldSubscriptionId, request.getDeveloperPayload().orElse(""))
        } else {
            buyItemInternal(request)
        }
    }

    /**
     * Products typed "cons" are consumed; every other type is acknowledged.
     */
    private fun requestSuccess(product: MRGSGoogleBillingProduct?) {
        MRGSLog.function(true)
        if (product == null) {
            return
        }
        if (product.getType() == "cons") {
            // Consume
            consumeBoughtItemAsync(product)
        } else {
            // Acknowledge
            acknowledgeBoughtItemAsync(product)
        }
    }

    override fun getBillingName() = "google"

    companion object {
        const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?package=%s"

        @JvmStatic
        fun newInstance() = GoogleBilling()
    }

    /**
     * Turns one product request into at most two detail queries, in-app first and then
     * subscriptions, run one after another. Each query's callback starts the next query. After the
     * last one, every collected product is delivered together. Any error stops the chain and
     * reports only that error, discarding products already collected.
     */
    private class SkuDetailsCollector(request: MRGSBankProductsRequest, private val client: BillingClient, private val listener: MRGSSkuDetailsListener) : SkuDetailsResponseListener {
        /**
         * Maps each requested sku to the type the caller gave. A repeated sku keeps the last type.
         */
        private val skusWithTypes = TreeMap<String, String?>()
        private val items: Queue<MRGSPair<String, List<String>>> = LinkedList()
        /**
         * The size only sets the initial capacity.
         */
        private val validItems = ArrayList<MRGSGoogleBillingProduct>(request.getItems().size)

        interface MRGSSkuDetailsListener {
            fun onSkuDetailsResponse(products: List<MRGSGoogleBillingProduct>)
            fun onSkuDetailsError(error: MRGSError)
        }

        init {
            val inapps = ArrayList<String>()
            val subscriptions = ArrayList<String>()

            request.getItems().forEach { p ->
                skusWithTypes[p.first] = p.second
                // Only the exact subscription type goes to the subscription query; any other
                // value, including null or "cons", is queried as in-app.
                if (BillingClient.SkuType.SUBS == p.second) {
                    subscriptions.add(p.first)
                } else {
                    inapps.add(p.first)
                }
            }
            // Empty groups are skipped. A request with only subscriptions therefore makes one
            // query.
            if (inapps.size > 0) {
                items.add(MRGSPair(BillingClient.SkuType.INAPP, inapps))
            }
            if (subscriptions.size > 0) {
                items.add(MRGSPair(BillingClient.SkuType.SUBS, subscriptions))
            }
        }

        private fun fillResult(list: List<SkuDetails>) {
            for (d in list) {
                val p = MRGSGoogleBillingProduct.fromGoogleDetails(d)
                // The product keeps the type the caller requested, not one derived from the store
                // details.
                p.type = skusWithTypes[d.getSku()]
                validItems.add(p)
            }
        }

        /**
         * Each call sends one queued query. When the queue is empty, the products collected so far
         * are delivered.
         */
        fun collect() {
            val item = items.poll()
            if (item != null) {
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(item.second).setType(item.first).build(), this)
            } else {
                listener.onSkuDetailsResponse(validItems)
            }
        }

        override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // On OK the list is assumed to be non-null.
                fillResult(list!!)
                collect()
            } else {
                val message = "Error loading skuDetails. Response code: ${result.responseCode}"
                MRGSLog.error(message)
                // The failure is always reported with code 1; the store's response code appears
                // only in the message.
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, message))
            }
        }
    }
}
