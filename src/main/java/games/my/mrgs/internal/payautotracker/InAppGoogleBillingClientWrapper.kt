/*
 * Keeps a Google Play Billing client connected and reads the purchase history for one-time
 * products and subscriptions, reporting only purchases not seen before. Each query goes through
 * executeGoogleQueryAction, which runs it at once when connected or queues it and starts a
 * connection; onBillingSetupFinished drains the queue on success, and onBillingServiceDisconnected
 * reconnects. historyPurchasesSet is the lasting record of seen purchases: initialize loads it
 * from a cache file, handlePurchaseHistoryResult updates it, and it is written back after each
 * full history query. initialize must run first, otherwise billingClient is null and queued
 * queries never run.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException

@Suppress("DEPRECATION")
internal class InAppGoogleBillingClientWrapper: BillingClientStateListener {
    /**
     * Null until initialize builds it; every billing call goes through ?. so calls made before
     * then do nothing.
     */
    private var billingClient: BillingClient? = null
    private var isGoogleBillingAvailable: Boolean = false

    /**
     * Set by the billing callbacks and read by executeGoogleQueryAction to choose between running
     * a query now and queueing it.
     */
    private val isClientConnected = AtomicBoolean(false)
    /**
     * Stops connectToService from starting a second connection while one is pending; both
     * connection callbacks clear it.
     */
    private var connectingInProgress: Boolean = false
    /**
     * Every purchase seen so far, restored from and saved to FILE_NAME; membership uses
     * InAppHistoryPurchase equals/hashCode, so a history record reported again is not added twice.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
    /**
     * Queries waiting for a connection, run in insertion order by proceedRequestQueue.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<() -> Unit>()

    fun initialize(context : Context) {
        try {
            // If building fails with ClassNotFoundException, billing stays unavailable, and
            // neither the connection nor the cache restore happens.
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _: BillingResult?, _ -> }
                .build()
            isGoogleBillingAvailable = true
        } catch (e : ClassNotFoundException) {
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) {
            return
        }

        // Connects directly rather than through connectToService, so connectingInProgress stays
        // false during this first attempt.
        billingClient?.startConnection(this)
        restoreHistoryPurchaseSet()
    }

    /**
     * The callback gets only purchases newly added to the stored history during this call, and
     * never null from here; the set is empty if both queries fail or nothing is new.
     */
    fun getPurchaseHistory(historyPurchaseResult: ((Set<InAppHistoryPurchase>?) -> Unit)) {
        // This local set shadows the field: it collects this call's new purchases, while the field
        // keeps the full stored history.
        val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
        executeGoogleQueryAction {
            getPurchaseHistoryInternal(BillingClient.ProductType.INAPP
            ) { billingInAppResult, purchaseHistoryInAppList ->
                if (billingInAppResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchaseHistoryResult(BillingClient.ProductType.INAPP, purchaseHistoryInAppList, historyPurchasesSet)
                }
                // The subscription query starts inside the one-time-product callback, so the two
                // run one after the other and the result is delivered once, after both.
                getPurchaseHistoryInternal(BillingClient.ProductType.SUBS
                ) { billingSubResult, purchaseHistorySubList ->
                    if (billingSubResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchaseHistoryResult(BillingClient.ProductType.SUBS, purchaseHistorySubList, historyPurchasesSet)
                    }
                    // Runs even when both queries failed, rewriting the unchanged stored set.
                    saveHistoryPurchaseSet()
                    historyPurchaseResult(historyPurchasesSet)
                }
            }
        }
    }

    private fun connectToService() {
        if (!isClientConnected.get() && !connectingInProgress) {
            connectingInProgress = true
            MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
            // startConnection runs on a new single-thread executor; its outcome arrives in
            // onBillingSetupFinished.
            Executors.newSingleThreadExecutor().execute { billingClient?.startConnection(this) }
        }
    }

    private fun handlePurchaseHistoryResult(type: String, purchaseHistoryList: List<PurchaseHistoryRecord>?,
                                            resultSet: MutableSet<InAppHistoryPurchase>) {
        purchaseHistoryList?.let { list ->
            list.forEach {
                val purchase = InAppHistoryPurchase(it, type)
                // add returns false when an equal purchase is already stored, so a known purchase
                // is neither reported nor used for pruning.
                historyPurchasesSet.add(purchase).apply {
                    if (this) {
                        resultSet.add(purchase)
                        // Drop other stored purchases that cover the same product ids as the new one
                        val deletedElements = historyPurchasesSet.filter {
                            // Selects every other element whose product id list has the same size
                            // and contains all of the new one's ids. Example: stored A for [gem]
                            // and new B for [gem] with another token; B is added and reported, A
                            // is removed, leaving one record for that product set.
                            return@filter !(it == purchase || it.getProductIds().size != purchase.getProductIds().size
                                    || !it.getProductIds().containsAll(purchase.getProductIds()))
                        }

                        if (deletedElements.isNotEmpty()) {
                            historyPurchasesSet.removeAll(deletedElements.toSet())
                        }
                    }
                }
            }
        }
    }

    private fun getPurchaseHistoryInternal(type: String,
                                 listener: PurchaseHistoryResponseListener) {
        val queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(type)
            .build()

        billingClient?.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener)
    }

    /**
     * Steps: a JSON array of toJson objects, its bytes, Base64, then MRGS.encode with the
     * MRGSDefine buffer, written under the app's writable path; restoreHistoryPurchaseSet reverses
     * them in the opposite order.
     */
    private fun saveHistoryPurchaseSet() {
        val cacheFile = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val jsonArray = JSONArray()
        historyPurchasesSet.forEach {
            try {
                jsonArray.put(it.toJson())
            } catch (ex : JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $it:\n $ex")
            }
        }

        val json = jsonArray.toString().toByteArray()
        val base64Data = Base64.encode(json, Base64.DEFAULT)
        val buf = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        val cache = MRGS.encode(base64Data, buf.toByteArray())
        MRGSFileManager.writeFile(cache, cacheFile)
    }

    private fun restoreHistoryPurchaseSet() {
        val cacheFile = MRGSFileManager.getWritableAppPath() + FILE_NAME
        // A missing file or a null decode result leaves the in-memory set unchanged.
        val data = MRGSFileManager.readFile(cacheFile) ?: return
        
        val buf = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        val decodedData = MRGS.decode(data, buf.toByteArray()) ?: return
        try {
            val jsonData = Base64.decode(decodedData, Base64.DEFAULT)
            val array = JSONArray(String(jsonData, StandardCharsets.UTF_8))

            // An empty saved array also leaves the set as it is rather than clearing it.
            if (0 == array.length()) {
                MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                return
            }

            // The restored entries replace what the set held instead of being merged with it.
            if (historyPurchasesSet.isNotEmpty()) {
                historyPurchasesSet.clear()
            }
            
            for (index in 0 until array.length()) {
                val objectJson = array.get(index).toString()
                try {
                    historyPurchasesSet.add(InAppHistoryPurchase(objectJson))
                } catch (ex : JSONException) {
                    MRGSLog.d("Can't create history purchase from $objectJson : $ex")
                }
            }
            MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
        } catch (e : IllegalArgumentException) {
            MRGSLog.d("Decoded data exception: $e")
        }
    }

    private fun executeGoogleQueryAction(googleQuery : () -> Unit) {
        if (isClientConnected.get()) {
            googleQuery.invoke()
        } else {
            googleRequestQueue.add(googleQuery)
            connectToService()
        }
    }

    /**
     * Reconnects on its own; queries issued in the meantime wait in googleRequestQueue.
     */
    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        connectToService()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connectingInProgress = false
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
        }
    }

    private fun proceedRequestQueue() {
        if (!googleRequestQueue.isEmpty()) {
            googleRequestQueue.forEach {
                it()
            }
            googleRequestQueue.clear()
        }
    }

    companion object {
        private const val FILE_NAME =  "savedHistoryPurchases.dat"
    }
}
