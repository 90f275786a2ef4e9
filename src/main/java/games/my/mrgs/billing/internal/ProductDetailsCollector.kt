/*
 * Loads product details from a BillingClient in up to two sequential batches, in-app products
 * first and then subscriptions. The constructor splits the requested (id, type) pairs into batches
 * and records each id's type. collect stores the callback and starts the chain, and each
 * successful response appends wrapped details before querying the next batch. When the queue is
 * empty, the gathered list goes to onSuccess; the first failed batch calls onFailed and stops the
 * chain. Because batches are polled away, a later collect finds the queue drained and returns the
 * list already gathered at once.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.internal.Collector.ResultCallback
import games.my.mrgs.utils.MRGSPair
import java.util.LinkedList
import java.util.TreeMap

internal class ProductDetailsCollector(
    private val client: BillingClient,
    products: Set<MRGSPair<String, String>>
) : Collector<List<BillingProductDetails>> {
    /**
     * Product id to the type string the caller gave; if an id appears twice, the last type wins.
     */
    private val productTypes: MutableMap<String, String> = TreeMap()
    private val details: MutableList<BillingProductDetails> = ArrayList(products.size)
    private val queries = LinkedList<MRGSPair<String, List<QueryProductDetailsParams.Product>>>()
    private var callback: ResultCallback<List<BillingProductDetails>>? = null

    init {
        val subProductParams: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        val inAPPProductParams: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        for (product: MRGSPair<String, String> in products) {
            productTypes[product.first] = product.second
            val paramsBuilder = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product.first)
            // Any type other than SUBS, including unknown strings, is queried as INAPP.
            if (BillingClient.ProductType.SUBS == product.second) {
                paramsBuilder.setProductType(BillingClient.ProductType.SUBS)
                subProductParams.add(paramsBuilder.build())
            } else {
                paramsBuilder.setProductType(BillingClient.ProductType.INAPP)
                inAPPProductParams.add(paramsBuilder.build())
            }
        }

        // Empty lists are not queued, so an empty product set sends collect straight to onSuccess
        // with an empty list.
        if (inAPPProductParams.size > 0) {
            queries.add(MRGSPair(BillingClient.ProductType.INAPP, inAPPProductParams))
        }
        if (subProductParams.size > 0) {
            queries.add(MRGSPair(BillingClient.ProductType.SUBS, subProductParams))
        }
    }

    override fun collect(callback: ResultCallback<List<BillingProductDetails>>) {
        this.callback = callback
        queryNextBatch()
    }

    private fun queryNextBatch() {
        val batch = queries.poll()
        if (batch != null) {
            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(batch.second)
                .build()
            client.queryProductDetailsAsync(queryParams) { result: BillingResult, productDetailsList: List<ProductDetails> ->
                this.onProductDetailsResult(result, productDetailsList)
            }
        } else {
            callback?.onSuccess(details)
        }
    }

    private fun onProductDetailsResult(result: BillingResult, productDetailsList: List<ProductDetails>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (productDetails: ProductDetails in productDetailsList) {
                // Each detail keeps the caller's original type string, not the batch type, found
                // by its product id.
                val type = productTypes[productDetails.productId]!!
                details.add(BillingProductDetails(productDetails, type))
            }
            queryNextBatch()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")
            val responseCode = result.responseCode
            val debugMessage = result.debugMessage
            val e: MRGSError = MRGSBillingError.google(
                responseCode, if (debugMessage.isEmpty()) "Error loading skuDetails. Response code: $responseCode" else debugMessage
            )
            callback?.onFailed(e)
        }
    }
}
