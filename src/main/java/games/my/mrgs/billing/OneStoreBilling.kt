/*
 * Connects the game's billing layer to the ONE store in-app purchase client. It loads product
 * details into a cache and launches purchase flows. Finished purchases go to the game server for
 * receipt verification, and only after that are they consumed or acknowledged in the store.
 * Verification results come back through requestSuccess and requestFail. Connection state, a queue
 * of deferred requests, the current purchase request and result, and the restore queue are shared
 * by these paths. Every outcome reaches the delegate through MRGSThreadUtil.runOnUiThread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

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
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.GaaBillingProduct
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.billing.internal.PurchaseValidator
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

/**
 * The supertypes set the entry points. The PurchaseClient calls onPurchasesUpdated,
 * onSetupFinished and onServiceDisconnected. Lifecycle calls arrive at onStart and onStop. Receipt
 * verification answers arrive at requestSuccess and requestFail.
 */
class OneStoreBilling : MRGSBilling(), BillingStarter, PurchasesUpdatedListener,
    OnLifecycleListener, OnPurchaseValidationListener, PurchaseClientStateListener {
    companion object {
        /**
         * Milliseconds to wait before the update-or-install flow starts, so the flow begins 2.5
         * seconds after setup reported it.
         */
        private const val LAUNCH_UPDATE_DELAY = 2500L
        /**
         * Replaces the store's own message whenever a purchase update or a product details query
         * returns response code 10.
         */
        private const val USER_NEED_LOGGED_IN_ERROR_MESSAGE =
            "User is not logged in to the ONEstore. Please login to store!"

        private const val TAG = "OneStoreBilling"

        @JvmStatic
        fun newInstance(): OneStoreBilling {
            return OneStoreBilling()
        }
    }

    /**
     * Registers this object as the purchases listener, so the result of every launched purchase
     * flow arrives at onPurchasesUpdated.
     */
    private val billingClient: PurchaseClient =
        PurchaseClient.newBuilder(MRGService.getAppContext()).setListener(this).build()

    /**
     * Used only when connection setup returns code 10, to run the store sign-in flow.
     */
    private val signInClient = GaaSignInClient.getClient(MRGService.getAppContext())

    /**
     * Set only by onSetupFinished, from the setup result, and cleared by onServiceDisconnected.
     * Together with billingClient.isReady it decides whether requests run at once or wait in
     * requestQueue.
     */
    @Volatile
    private var connected = false

    /**
     * Raised by connectToService before the connection attempt and lowered by either connection
     * callback, so repeated connect calls do not start parallel attempts.
     */
    @Volatile
    private var connecting = false

    /**
     * True from a code 11 setup result until the update-or-install flow reports back. While it is
     * set, connectToService does nothing.
     */
    @Volatile
    private var updatingServices = false

    /**
     * Single-thread executor used only to call startConnection off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Requests made while billing is unavailable. After every setup result, successful or not,
     * proceedRequestQueue runs them all.
     */
    private val requestQueue = ConcurrentLinkedQueue<Runnable>()

    /**
     * Read only after a successful product load, so an automatic restore always starts with a
     * filled product cache.
     */
    private var autoRestoreTransactions = false

    /**
     * queue for transaction that need restore
     */
    private val purchasesToBeRestored: ConcurrentLinkedQueue<PurchaseData> =
        ConcurrentLinkedQueue()

    /**
     * Set for the span of one restore. It is cleared when the restore queue drains, when the store
     * query fails, or when the query returns no purchases.
     */
    @Volatile
    private var restoreTransactionRunning = false

    /**
     * Product details keyed by sku and filled from successful product requests. Purchases,
     * cancellations and verification answers all look up their product here, and a sku missing
     * from this map leads to a failure.
     */
    private val products = ConcurrentHashMap<String, GaaBillingProduct>()

    /**
     * Developer payloads - sku to developer payload mapping
     */
    private val payloads = PayloadStorage()

    /**
     * Successfull purchases and restored transactions
     */
    private val transactions = PurchaseValidator()

    /**
     * Purchases that sent for validation but not processed yet
     */
    private val productsOnVerification = Collections.synchronizedList(ArrayList<String?>())

    /**
     * Delegate to notify about procedure results
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()

    /**
     * Stored request for current purchase
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()

    /**
     * Storage of current purchase result. Notification will be fired only after transaction registration at API succeed
     */
    private var currentPurchaseResult: Optional<MRGSBankPurchaseResult> = Optional.empty()

    /**
     * Market code reported by the store. It goes into each verification receipt and keeps its
     * initial value until getStoreInfo succeeds.
     */
    private var marketCode: String = ""


    init {
        MRGSLog.d("OneStoreBilling init")
    }

    /**
     * Marks one non-consumable purchase as acknowledged in the store. On success it records the
     * order and user as a validated transaction and reports the stored current purchase result to
     * the delegate. Any failure goes through requestFail with the given product.
     */
    private fun acknowledgeBoughtItem(item: GaaBillingProduct, purchaseData: PurchaseData?) {
        if (purchaseData == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "OneStoreBilling acknowledge purchase data is null"
            )
            requestFail(error, item)
            return
        }

        // A missing order id is recorded as an empty transaction id.
        val transactionId = purchaseData.orderId ?: ""
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")!!
        val transaction = TransactionRecord(transactionId, userId)
        // The store already holds the acknowledgement, so no store call is made. The transaction
        // is still recorded and success is still reported.
        if (purchaseData.isAcknowledged) {
            transactions.save(transaction)
            callPurchaseSuccessfulDelegate(currentPurchaseResult)
            return
        }

        val acknowledgePurchaseParams = AcknowledgeParams.newBuilder()
            .setPurchaseData(purchaseData).build()
        // The acknowledgement result arrives asynchronously. Only a failure or a success outcome
        // produces a delegate call.
        billingClient.acknowledgeAsync(acknowledgePurchaseParams) { acknowledge, _ ->
            if (acknowledge.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "OneStoreBilling acknowledge async is failure: " +
                            "storeCode - ${acknowledge.responseCode} message - ${acknowledge.message}"
                )
                requestFail(error, item)
            } else if (acknowledge.isSuccess) {
                // The transaction is recorded only after the store confirms the acknowledgement,
                // so hasValidTransaction stays false for a purchase whose acknowledgement failed.
                transactions.save(transaction)
                callPurchaseSuccessfulDelegate(currentPurchaseResult)
            }
        }
    }

    /**
     * Called after the server verifies a non-consumable product. It lists the current in-app
     * purchases and passes each returned purchase to acknowledgeBoughtItem together with the
     * verified product.
     */
    private fun acknowledgeBoughtItemAsync(item: Optional<GaaBillingProduct>) {
        billingClient.queryPurchasesAsync("inapp") { queryPurchases, purchases ->
            if (queryPurchases.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "OneStoreBilling query purchases is failure: " +
                            "storeCode - ${queryPurchases.responseCode} message - ${queryPurchases.message}"
                )
                // requestSuccess passes a present Optional here, so get() has a value.
                requestFail(error, item.get())
                return@queryPurchasesAsync
            }

            if (queryPurchases.isSuccess) {
                purchases.forEach {
                    acknowledgeBoughtItem(item.get(), it)
                }
            }
        }
    }

    /**
     * Add product info to local storage
     * @param item  product info to add
     */
    internal fun addProductInfo(item: GaaBillingProduct) {
        // A product loaded again under the same sku replaces the earlier entry.
        MRGSLog.function()
        MRGSLog.d("add item sku: ${item.sku}; item: $item")
        products[item.sku] = item
        MRGSLog.d("size: ${products.size}")
    }

    /**
     * Process buy purchase request
     *
     * @param request buy purchase parameters (productId, devPayload)
     */
    private fun buyItemInternal(request: MRGSBankPurchaseRequest) {
        // The request is stored before any check. Cancellation and error paths that get no
        // purchase data read the sku and payload back from here.
        currentPurchaseRequest = Optional.of(request)
        val sku = request.productId

        // The checks run in this order: known product, logged-in user, current activity, payload
        // size. The first one to fail reports through requestFail and stops the purchase.
        val productInfo = getProductInfo(sku)
        if (productInfo == null) {
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: $sku"
                ), BillingProduct(sku)
            )
            return
        }

        val currentUserIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!currentUserIdOptional.isPresent) {
            requestFail(MRGSBillingError.unknownUser(), productInfo)
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            requestFail(
                MRGSBillingError.OneStoreError(
                    1,
                    "[MRGS] BuyItem: activity is null"
                ), productInfo
            )
            return
        }

        val devPayload = request.developerPayload.orElse(null)
        if (devPayload != null) {

            // The limit counts bytes, not characters. toByteArray encodes as UTF-8, so 128
            // Cyrillic characters take 256 bytes and are rejected, while 255 ASCII characters
            // pass.
            if (devPayload.toByteArray().size > 255) {
                requestFail(
                    MRGSBillingError.MRGSBillingError(
                        1,
                        "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
                    ), productInfo
                )
                return
            }
        }

        // The payload is saved under the sku before the flow starts. purchaseComplete and
        // requestFail read it back by sku, even after the store has returned control.
        payloads.putPayload(productInfo.sku, devPayload)

        // The MRGS user id goes to the store as the game user id, and the product type comes from
        // the cached product details.
        val purchaseFlowParams = PurchaseFlowParams
            .newBuilder()
            .setProductId(productInfo.sku)
            .setProductType(productInfo.getDetailType())
            .setQuantity(request.quantity)
            .setDeveloperPayload(devPayload)
            .setGameUserId(currentUserIdOptional.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        // The outcome is not returned here. It arrives later in onPurchasesUpdated.
        billingClient.launchPurchaseFlow(activity, purchaseFlowParams)
    }

    /**
     * Call Products info loading finish successfull delegate
     */
    internal fun callLoadProductsFinishedDelegate(response: MRGSBankProductsResponse) {
        // Once the delegate has the products, an enabled auto-restore starts restoreTransaction
        // from the same posted block, so the restore runs after the product cache is filled.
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
     * Call Products info loading finish failed delegate
     */
    internal fun callLoadProductsFinishedFailedDelegate(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }

    /**
     * Call purchase canceled delegate
     */
    private fun callPurchaseCanceledDelegate(result: MRGSBankPurchaseResult) {
        // Cancellation does not touch the restore queue, unlike the failed and successful
        // callbacks.
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    /**
     * Call purchase failed delegate
     */
    private fun callPurchaseFailedDelegate(result: MRGSBankPurchaseResult) {
        // A failure also counts as one finished purchase when a restore is running.
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveFailedPurchase(result)
            }
            callTransactionRestoreCompleteIfNeed()
        }
    }

    /**
     * Call purchase successful delegate
     *
     * @param currentPurchaseResult completed (or restored) purchase result
     */
    private fun callPurchaseSuccessfulDelegate(currentPurchaseResult: Optional<MRGSBankPurchaseResult>) {
        // An empty result produces no delegate call and does not advance the restore queue.
        if (!currentPurchaseResult.isPresent) {
            return
        }

        val result = currentPurchaseResult.get()

        // The result is taken out of the Optional before posting. A later change to
        // currentPurchaseResult does not alter what this callback reports.
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                if (delegate.isPresent) {
                    delegate.get().onReceiveSuccessfulPurchase(result)
                }
                callTransactionRestoreCompleteIfNeed()
            }
        })
    }

    /**
     * Process transactions complete notification
     */
    private fun callTransactionRestoreComplete() {
        // Called directly when a restore finds no purchases, and through
        // callTransactionRestoreCompleteIfNeed when the restore queue drains.
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    /**
     * Process transactions complete notification
     */
    private fun callTransactionRestoreCompleteIfNeed() {
        // check if we are restoring transactions
        if (restoreTransactionRunning) {
            // poll finished transaction restore
            purchasesToBeRestored.poll()
            // stop if queue is empty
            if (purchasesToBeRestored.isEmpty()) {
                // Each success or failure callback during a restore removes one entry, whichever
                // purchase it concerned. With three restored purchases, the third callback empties
                // the queue and fires the completion notification once.
                restoreTransactionRunning = false
                callTransactionRestoreComplete()
            }
        }
    }

    /**
     * Starts a connection only if none is established, in progress or waiting for a store services
     * update. Otherwise the call is ignored.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingServices")
        if (connected || connecting || updatingServices) {
            return
        }
        // Set before the asynchronous start, so calls arriving meanwhile return early until
        // onSetupFinished or onServiceDisconnected clears it.
        connecting = true
        MRGSLog.d("OneStoreBilling startConnection")
        // The setup result comes back through onSetupFinished, because this object is passed as
        // the state listener.
        executor.execute { billingClient.startConnection(this) }
    }

    /**
     * Consumes one purchase of a consumable product. On success it reports the stored current
     * purchase result to the delegate. Unlike the acknowledgement path, it records no transaction.
     */
    private fun consumeBoughtItem(item: GaaBillingProduct, purchaseData: PurchaseData?) {
        if (purchaseData == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "OneStoreBilling consume purchase data is null"
            )
            requestFail(error, item)
            return
        }

        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseData(purchaseData).build()
        // The failure reports the store's own response code and message, not a fixed code.
        billingClient.consumeAsync(consumeParams) { consumeResult, _ ->
            if (consumeResult.isFailure) {
                val error = MRGSBillingError.OneStoreError(consumeResult.responseCode, consumeResult.message)
                requestFail(error, item)
            } else if (consumeResult.isSuccess) {
                MRGSLog.vp("OneStoreBilling consumeOwnedPurchase success")
                callPurchaseSuccessfulDelegate(currentPurchaseResult)
            }
        }
    }

    /**
     * Called after the server verifies a consumable product. The purchase query starts from a
     * background task, and every in-app purchase it returns goes to consumeBoughtItem with the
     * verified product.
     */
    private fun consumeBoughtItemAsync(item: Optional<GaaBillingProduct>) {
        MRGSLog.function()

        MRGSThreadUtil.invokeInBackground {
            billingClient.queryPurchasesAsync("inapp") { queryPurchases, purchases ->
                if (queryPurchases.isFailure) {
                    val error = MRGSBillingError.OneStoreError(
                        1,
                        "OneStoreBilling query purchases is failure: " +
                                "storeCode - ${queryPurchases.responseCode} message - ${queryPurchases.message}"
                    )
                    requestFail(error, item.get())
                    return@queryPurchasesAsync
                }

                if (queryPurchases.isSuccess) {
                    purchases.forEach {
                        consumeBoughtItem(item.get(), it)
                    }
                }
            }
        }

    }

    /**
     * Runs the request at once when billing is available. Otherwise it queues the request and
     * starts a connection, and proceedRequestQueue runs it after the setup result.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            requestQueue.add(runnable)
            connectToService()
        }
    }

    /**
     * A null sku, or one not in the cache, gives an empty Optional rather than null.
     */
    private fun getProductInfoInternal(sku: String?): Optional<GaaBillingProduct> {
        MRGSLog.function()

        return if (sku != null && products.containsKey(sku)) {
            val item = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is null")
            Optional.empty()
        }
    }

    /**
     * The store code arrives asynchronously and is stored in marketCode. A failure leaves the
     * previous value in place.
     */
    private fun getStoreInfo() {
        billingClient.getStoreInfoAsync { result, code ->
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $code")
                marketCode = code
            } else {
                MRGSLog.d("OneStoreBilling can't get store code, responseCode: ${result.responseCode}, ${result.message}")
            }
        }
    }

    /**
     * Writes the raw purchase data, signature, product data and payload to the log. It has no
     * effect on the purchase.
     */
    private fun logPurchase(
        productInfo: String,
        purchaseInfo: String,
        purchaseSignature: String,
        developerPayload: String
    ) {
        MRGSLog.vp("purchaseInfo = $purchaseInfo")
        MRGSLog.vp("dataSignature = $purchaseSignature")
        MRGSLog.vp("productInfo = $productInfo")
        MRGSLog.vp("payload = $developerPayload")
    }

    /**
     * The activity is read when this is called, not when the flow starts. The flow is posted to
     * the main looper to run after LAUNCH_UPDATE_DELAY.
     */
    private fun launchUpdateOrInstallServices() {
        val activity = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed({
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            billingClient.launchUpdateOrInstallFlow(activity) { updateOrInstallResult ->
                updatingServices = false
                if (updateOrInstallResult.isSuccess) {
                    MRGSLog.d("OneStoreBilling updating success.")
                    connectToService()
                } else {
                    MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: ${updateOrInstallResult.responseCode}, message: ${updateOrInstallResult.message}")
                    // After a failed update the connection is ended. The connected flag is not
                    // changed here.
                    billingClient.endConnection()
                }
            }
        }, LAUNCH_UPDATE_DELAY)
    }

    /**
     * Launch purchase complete scenario if fine, otherwise launch purchase fail scenario
     *
     * @param purchaseData purchase information from oneStore
     */
    private fun proceedPurchase(purchaseData: PurchaseData) {
        // Handles one purchase from a purchase update or a restore. Purchase state 0 continues to
        // purchaseComplete, and any other state fails with the state number in the error text.
        MRGSLog.function()

        // For an unknown sku the failure is reported with a bare BillingProduct made from the
        // purchase's product id.
        if (purchaseData.purchaseState == 0) {
            purchaseComplete(purchaseData)
        } else {
            val error = MRGSBillingError.OneStoreError(
                0,
                "proceedPurchase state: ${purchaseData.purchaseState}"
            )
            val productInfo = getProductInfo(purchaseData.productId) ?: BillingProduct(
                purchaseData.productId
            )
            requestFail(error, productInfo)
        }
    }

    /**
     * The list is copied before the background task starts, so later changes to the caller's list
     * do not affect the purchases processed.
     */
    private fun proceedPurchasesAsync(purchasesList: List<PurchaseData>) {
        MRGSLog.function()
        // work on a copy of the list
        val purchases = LinkedList(purchasesList)
        MRGSThreadUtil.invokeInBackground {
            purchases.forEach {
                proceedPurchase(it)
            }
        }
    }

    /**
     * Process purchase fail scenario
     *
     * @param listPurchaseData purchase information from oneStore
     * @param responseCode     store response code
     */
    private fun proceedPurchasesError(
        listPurchaseData: Optional<List<PurchaseData>>?,
        responseCode: Int,
        message: String?
    ) {
        // Turns a failed purchase update into failed-purchase callbacks: one for each purchase
        // returned, or a single one when the store returned no list.
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")

        // With no purchase list, the failure is pinned to the current request's sku. It falls back
        // to an empty sku when no purchase was started.
        if (listPurchaseData == null || !listPurchaseData.isPresent) {
            var sku = ""
            if (currentPurchaseRequest.isPresent) {
                sku = currentPurchaseRequest.get().productId
            }
            val productInfo = getProductInfoInternal(sku)
            val item =
                if (productInfo.isPresent) productInfo.get() else BillingProduct(sku)
            requestFail(MRGSBillingError.OneStoreError(responseCode, message), item)
            return
        }
        // Each purchase gets its own failure, using the cached product if known or a bare
        // BillingProduct otherwise.
        for (purchaseData in listPurchaseData.get()) {
            val error = MRGSBillingError.OneStoreError(responseCode, message)
            val productInfo = getProductInfoInternal(purchaseData.productId)
            val item = if (productInfo.isPresent) productInfo.get() else BillingProduct(
                purchaseData.productId
            )
            requestFail(error, item)
        }
    }

    /**
     * Takes a snapshot and clears the shared queue before running anything, so requests added
     * while this runs wait for the next setup result instead of being lost or run twice.
     */
    private fun proceedRequestQueue() {
        val queue = LinkedList(requestQueue)
        requestQueue.clear()
        while (!queue.isEmpty()) {
            val runnable = queue.poll()
            MRGSThreadUtil.runOnUiThread(runnable)
        }
    }

    /**
     * Store successful purchase result and launch access
     * verification on server
     *
     * @param purchaseData purchase information from oneStore
     */
    private fun purchaseComplete(purchaseData: PurchaseData) {
        // Builds the purchase result from the cached product, stored payload and store data. If
        // this order was already validated for the current user, it reports success directly;
        // otherwise it starts server verification.
        MRGSLog.function()

        val productId = purchaseData.productId
        val productInfo = getProductInfoInternal(productId)
        if (productInfo.isPresent) {
            val gaaBillingProduct = productInfo.get()

            val originalJson = gaaBillingProduct.originalJson
            // The payload saved by buyItemInternal, or an empty string when none was stored, for
            // example for a restored purchase.
            val devPayload = payloads.getPayload(productId).orElse("")
            val productInfoJson = purchaseData.originalJson
            val signature = purchaseData.signature
            logPurchase(originalJson, productInfoJson, signature, devPayload)

            val billingTransaction = BankTransaction()
            billingTransaction.setTransactionId(purchaseData.orderId)
            billingTransaction.setRawPurchaseResult(productInfoJson)
            billingTransaction.setSignature(signature)
            billingTransaction.setQuantity(purchaseData.quantity)

            val result = Optional.of<MRGSBankPurchaseResult>(
                BankPurchaseResult(
                    productId,
                    gaaBillingProduct,
                    billingTransaction,
                    devPayload
                )
            )

            // Transactions are recorded only by the acknowledgement path, so repeat validation is
            // skipped only for non-consumables that were acknowledged before.
            if (transactions.hasValidTransaction(
                    billingTransaction.transactionId,
                    MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                )
            ) {
                // transaction was registered before
                callPurchaseSuccessfulDelegate(result)
            } else {
                // send request to API
                currentPurchaseResult = result
                // Only one pending result is kept. The consume or acknowledge step that follows
                // server approval reports whatever result is stored here at that moment.
                sendRequestToServer(purchaseData, gaaBillingProduct, devPayload)
            }
        } else {
            // A product missing from the cache is reported as code 3 without contacting the
            // server.
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
                ), getProductInfo(productId)
            )
        }
    }

    /**
     * Builds a receipt-check request from the purchase data and cached product details and hands
     * it to the transfer manager's sending buffer. The server's answer returns through
     * requestSuccess or requestFail.
     */
    private fun sendRequestToServer(
        purchaseData: PurchaseData,
        item: GaaBillingProduct,
        developerPayload: String?
    ) {
        // A product already awaiting verification is not sent again. Its entry is removed when
        // requestSuccess or requestFail handles the answer.
        if (productsOnVerification.contains(purchaseData.productId)) {
            // product on verification already
            return
        }

        // The receipt packs the store signature, the raw purchase JSON and the store code into a
        // JSON object.
        val transactionReceipt = MRGSMap().addObject("signature", purchaseData.signature)
            .addObject("data", purchaseData.originalJson)
            .addObject("marketCode", marketCode)

        val params2Send = MRGSRequest.BankCheckReceipt(false)
        // Micros convert to units by multiplying by 0.000001, so 1500000 micros with currency set
        // becomes a price of 1.5. Without positive micros or a currency, the product's price is
        // sent as it stands.
        val priceMicros = item.priceMicros.toLong()
        if (priceMicros > 0 && item.currency.isNotEmpty()) {
            params2Send.setPrice(priceMicros * 0.000001, item.currency)
        } else {
            params2Send.setPrice(item.price)
        }

        params2Send.setProductTitle(item.title)
            .setProductSku(item.sku)
            .setTransactionReceipt(MRGSJson.stringWithMap(transactionReceipt))
            .setDeveloperPayload(developerPayload)
            .setTransactionId(purchaseData.orderId)
            .setQuantity(purchaseData.quantity)
            .setBilling("onestore")


        // For consumables, the user saved with the payload takes priority over the current user.
        // Other product types always use the current user id.
        if (item.type == "cons") {
            val savedUser = payloads.retrieveUserFromPayload(item.sku)
            val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            val curUserId = savedUser.orElse(currentUserId)
            params2Send.setUserId(curUserId)
        } else {
            val currUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            params2Send.setUserId(currUserId)
        }
        params2Send.setProductType(item.type)
        params2Send.setOneStorePurchaseInfo(
            purchaseData.productId,
            purchaseData.orderId,
            item.type,
            item.priceMicros,
            item.currency
        )

        // store product sku to let know to storage, that verification request sent
        MRGSLog.vp("billing params2Send = " + params2Send.build())
        // The sku is marked as under verification just before sending, so a second purchase update
        // for it during the round trip is ignored.
        productsOnVerification.add(item.sku)
        // send to API through events queue
        MRGSTransferManager.addToSendingBuffer(params2Send)
        MRGSLog.d("Product info was send")
    }

    /**
     * Handle cancel purchase event
     */
    private fun userCanceledPurchases() {
        // Reports a cancellation. When a purchase request is stored, the result carries its sku,
        // cached product and payload; otherwise it carries empty values.
        MRGSLog.function()
        val error = MRGSBillingError.MRGSBillingError(
            0,
            "User canceled purchase"
        )
        // The result starts with an empty sku and product and is filled in from the stored request
        // when there is one.
        val mrgsBankPurchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)

        if (currentPurchaseRequest.isPresent) {
            val sku = currentPurchaseRequest.get().productId // we know that it was sku
            mrgsBankPurchaseResult.productIdentifier = sku
            val productInfo = getProductInfo(sku)
            mrgsBankPurchaseResult.purchaseItem = productInfo ?: BillingProduct(sku)
            mrgsBankPurchaseResult.developerPayload =
                currentPurchaseRequest.get().developerPayload.get()
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }

        callPurchaseCanceledDelegate(mrgsBankPurchaseResult)
    }

    /**
     * Takes effect on the next successful product load, which then starts a restore.
     */
    override fun autoRestoreTransactions(value: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (value) "enabled" else "disabled"}")
        autoRestoreTransactions = value
    }

    /**
     * Buy item procedure with specified id
     * @param id  item id
     */
    override fun buyItem(id: String?) {
        // Passes an empty payload. It passes the byte-size check and is stored under the sku like
        // any other payload.
        buyItem(id, "")
    }

    /**
     * Buy item procedure with specified id
     * @param id  item id
     * @param developerPayload developer payload
     */
    override fun buyItem(id: String?, developerPayload: String?) {
        MRGSLog.function()

        // A null id fails without a product, so the failure result carries an empty sku.
        if (id == null) {
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Sku can not be null"
                ), null
            )
            return
        }
        buyItem(MRGSBankPurchaseRequest(id, developerPayload))
    }

    /**
     * Returns a new list of the cached products, so changes to it do not reach the cache.
     */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(id: String?): GaaBillingProduct? {
        val productInfo = getProductInfoInternal(id)
        return if (productInfo.isPresent) productInfo.get() else null
    }

    /**
     * The context is ignored, and the answer reflects only the current connection state.
     */
    override fun isBillingAvailable(context: Context?): Boolean {
        return isBillingAvailable()
    }

    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        callback?.onAvailable(isBillingAvailable())
    }

    /**
     * Needs both this object's connected flag and the client's own readiness.
     */
    private fun isBillingAvailable(): Boolean {
        MRGSLog.d("isBillingAvailable: ${connected && billingClient.isReady}")
        return connected && billingClient.isReady
    }

    /**
     * Common failure path. It logs the error and sends it to the server log, then reports a failed
     * purchase with the product's sku, its transaction data and its stored payload. A null product
     * gives an empty sku.
     */
    private fun requestFail(error: MRGSError, item: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, item)
        MRGSPayLog.instance().sendToServer(error.errorText)

        val sku = item?.sku ?: ""
        val transaction = BillingUtils.toTransaction(item)
        val payload = payloads.getPayload(item?.sku)
        callPurchaseFailedDelegate(
            BankPurchaseResult(sku, item, transaction, error, payload.orElse(""))
        )
    }

    /**
     * A null request fails at once. Otherwise the purchase continues in buyItemInternal.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest can not be null"
                ), null
            )
        } else {
            buyItemInternal(request)
        }
    }

    /**
     * The same name is sent as the billing field in verification requests.
     */
    override fun getBillingName(): String {
        return "onestore"
    }

    /**
     * Routes purchase flow results by response code. A success sends the purchases for processing,
     * code 1 counts as a cancellation, and every other code becomes failures, with the login
     * message replacing the store text for code 10.
     */
    override fun onPurchasesUpdated(
        iapResult: IapResult,
        purchasesList: MutableList<PurchaseData>?
    ) {
        if (iapResult.isSuccess()) {
            BillingMetrics.logPurchasedEvent()
            if (purchasesList != null) {
                proceedPurchasesAsync(purchasesList)
            }
        } else if (iapResult.responseCode == 1) {
            BillingMetrics.logCanceledEvent()
            userCanceledPurchases()
        } else {
            BillingMetrics.logFailedEvent()
            val responseMessage = iapResult.message
            val errorMessage =
                if (iapResult.responseCode == 10) {
                    USER_NEED_LOGGED_IN_ERROR_MESSAGE
                } else {
                    responseMessage
                }
            proceedPurchasesError(
                Optional.ofNullable(purchasesList),
                iapResult.responseCode,
                errorMessage
            )
        }
    }

    /**
     * Clears both flags, so the next connectToService call tries again.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Applies the setup result, then runs code-specific follow-up: sign-in for code 10, a services
     * update for code 11, and the store code lookup for code 0. In every case the deferred
     * requests run afterwards.
     */
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.isSuccess

        when (iapResult.responseCode) {
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val activity = MRGService.getInstance().currentActivity
                // Without a current activity the sign-in flow is skipped and only logged.
                activity?.let { currentActivity ->
                    MRGSThreadUtil.runOnUiThread {
                        signInClient.launchSignInFlow(currentActivity) { signInResult ->
                            if (signInResult.isSuccessful) {
                                getStoreInfo()
                            } else {
                                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
                            }
                        }
                    }
                } ?: MRGSLog.d("Current activity is null can't launch sign in flow!")
            }
            11 -> {
                // The flag blocks new connection attempts until the update flow's callback clears
                // it.
                updatingServices = true
                launchUpdateOrInstallServices()
            }
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                getStoreInfo()
            }
            else -> {
                MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: ${iapResult.responseCode}, message: ${iapResult.message}")
            }
        }

        // Runs regardless of the setup outcome. Deferred requests run even when the connection
        // failed.
        proceedRequestQueue()
    }

    /**
     * Coming to the foreground reconnects if no connection exists or is in progress.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    override fun onStop() {
        MRGSLog.function()
    }

    /**
     * The subscription screen is launched with no specific product.
     */
    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        billingClient.launchManageSubscription(activity, null)
    }

    /**
     * @param promoCode which was accepted
     */
    override fun redeemPromoCode(promoCode: String?) {
        // Promo codes are only logged. Nothing is sent to the store.
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    /**
     * Call purchase item verification fail scenario
     *
     * @param errorCode      error code
     * @param answer         fail description or API error text
     * @param itemId         product identifier
     * @param originalParams request parameters
     */
    override fun requestFail(errorCode: Int, answer: String?, itemId: String?, originalParams: MRGSMap?) {
        // Without an item id, the sku comes from the current purchase request.
        val productId = if (itemId != null) itemId else currentPurchaseRequest.get().productId

        val productInfo = getProductInfoInternal(productId ?: "")
        if (productInfo.isPresent) {
            // if product was sent for verification, to prevent future duplicate send
            productsOnVerification.remove(productInfo.get().sku)
        } else {
            // Without a known product, every pending verification mark is cleared, so any product
            // can be sent for verification again.
            productsOnVerification.clear() // we don't know sku - clear verification list
        }

        val item = if (productInfo.isPresent) productInfo.get() else null
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, answer), item)
    }

    /**
     * Will tell market to load products info. If market succeed or user cancels, call delegate function
     *
     * @param productsRequest list of items we want to get info for
     */
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        // The request must not be null. An empty request fails immediately without contacting the
        // store.
        if (productsRequest!!.isEmpty) {
            // empty product list
            callLoadProductsFinishedFailedDelegate(
                BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                        MRGSBillingError.InvalidProductIdentifier,
                        "productsRequest with empty products"
                    )
                )
            )
            return
        }

        // The store query runs now or after the next setup result, depending on availability.
        executeServiceRequest(Runnable {
            ProductsCollector(billingClient, productsRequest).collect(object :
                Collector.ResultCallback<List<GaaBillingProduct>> {

                override fun onFailed(error: MRGSError) {
                    val response = BankProductsResponse.newInstance(error)
                    callLoadProductsFinishedFailedDelegate(response)
                }

                override fun onSuccess(resultProductList: List<GaaBillingProduct>) {
                    // Works out which requested skus the store did not return. A request for a, b
                    // and c that gets back a and c reports b as missed.
                    val missedProducts = LinkedList<String>()
                    val loadedProducts = HashSet<String>()

                    resultProductList.forEach { item ->
                        addProductInfo(item)
                        loadedProducts.add(item.sku)
                    }

                    productsRequest.items.forEach { item ->
                        if (!loadedProducts.contains(item.first)) {
                            missedProducts.add(item.first)
                        }
                    }
                    val response = BankProductsResponse.newInstance(
                        resultProductList,
                        missedProducts
                    )
                    callLoadProductsFinishedDelegate(response)
                }
            })
        })
    }

    /**
     * Call purchase item verification success scenario
     *
     * @param answer success answer or API answer for future use or debug
     * @param itemId product identifier
     * @param originalParams request parameters
     */
    override fun requestSuccess(answer: String?, itemId: String?, originalParams: MRGSMap?) {
        MRGSLog.function(true)
        MRGSLog.d("OneStoreBilling requestSuccess answer: $answer")

        val productInfo = getProductInfoInternal(itemId)
        if (!productInfo.isPresent) {
            requestFail(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: $itemId"
                ), BillingProduct(itemId)
            )
            productsOnVerification.clear()
            return
        }

        productsOnVerification.remove(itemId)

        // Consumables are consumed so they can be bought again. Every other type is acknowledged.
        if (productInfo.get().type == "cons") {
            consumeBoughtItemAsync(productInfo)
        } else {
            acknowledgeBoughtItemAsync(productInfo)
        }
    }

    /**
     * Restore transaction procedure. Scheduled with auto restore call. This procedure starts in separate thread
     */
    override fun restoreTransaction() {
        // Re-runs every purchase the store still reports through proceedPurchase. It needs an
        // available connection and a loaded product cache, and it ignores calls while a restore is
        // running. Completion is signalled once the last restored purchase has reported success or
        // failure.
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        if (!isBillingAvailable()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // Set before the request is queued, so a second call made in the meantime returns early.
        restoreTransactionRunning = true
        executeServiceRequest(Runnable {
            MRGSThreadUtil.invokeInBackground {
                // Entries from an earlier restore are dropped before the new query.
                purchasesToBeRestored.clear()

                // Queries every product type, not only in-app products.
                billingClient.queryPurchasesAsync("all") { queryPurchases, purchases ->
                    if (queryPurchases.isFailure) {
                        restoreTransactionRunning = false
                        MRGSLog.d("OneStoreBilling restoreTransaction error, cause: ${queryPurchases.message}")
                        return@queryPurchasesAsync
                    }

                    if (queryPurchases.isSuccess) {
                        // With nothing to restore, completion is reported at once.
                        if (purchases.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty")
                            restoreTransactionRunning = false
                            callTransactionRestoreComplete()
                            return@queryPurchasesAsync
                        }

                        purchasesToBeRestored.addAll(purchases)
                        // Each purchase is processed here, but the queue shrinks only as success
                        // and failure callbacks arrive.
                        purchasesToBeRestored.forEach { proceedPurchase(it) }
                    }
                }
            }
        })

    }

    /**
     * A null delegate becomes an empty Optional, and results are then dropped without error.
     */
    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun startConnection() {
        connectToService()
    }

    /**
     * Runs one product-details query for all requested skus, wraps each returned item as
     * GaaBillingProduct and hands the list to the callback. A failed query reports code 10 with
     * the login message and any other failure as code 1.
     */
    private class ProductsCollector(
        val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector<List<GaaBillingProduct>> {
        /**
         * Only the sku from each requested pair is sent to the store.
         */
        private val skus = ArrayList<String>().also { list ->
            request.items.forEach { list.add(it.first) }
        }

        /**
         * A new collector is created for each product request, so this list starts empty every
         * time.
         */
        private val validItems = ArrayList<GaaBillingProduct>(request.items.size)

        override fun collect(callback: Collector.ResultCallback<List<GaaBillingProduct>>) {
            val productDetailsParams = ProductDetailsParams.newBuilder()
                .setProductIdList(skus)
                .setProductType("all")
                .build()
            billingClient.queryProductDetailsAsync(productDetailsParams) { result, productList ->
                if (result.isSuccess()) {
                    productList.forEach {
                        validItems.add(GaaBillingProduct(it))
                    }
                    callback.onSuccess(validItems)
                } else {
                    MRGSLog.d("Can't get product details from store: ${result.responseCode} - ${result.message}")
                    // Code 10 keeps its own code with the login message. Every other failure is
                    // reported as code 1 with the store's message.
                    val error: MRGSError = if (result.responseCode == 10) {
                        MRGSBillingError.OneStoreError(result.responseCode, USER_NEED_LOGGED_IN_ERROR_MESSAGE)
                    } else {
                        MRGSBillingError.OneStoreError(
                            1,
                            result.message
                        )
                    }
                    callback.onFailed(error)
                }
            }
        }
    }
}
