/*
 * Collects owned purchases by asking the BillingClient about each given product type in turn.
 * restore stores the callback and starts the chain. Each response appends its purchases on success
 * or only logs on failure, and then the next type is queried. When no types remain, the combined
 * list goes to the callback, so a failed type simply adds nothing.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList
import java.util.Queue
import kotlin.jvm.JvmStatic

internal class PurchaseRestorer private constructor(
    private val client: BillingClient,
    productTypes: List<String>
) {
    private val purchases: MutableList<Purchase> = mutableListOf()
    /**
     * The list order sets the query order; a type listed twice is queried twice, and its purchases
     * are added twice.
     */
    private val pendingTypes: Queue<String> = LinkedList(productTypes)
    private var callback: Consumer<List<Purchase>>? = null

    fun restore(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNextType()
    }

    private fun queryNextType() {
        val productType: String? = pendingTypes.poll()
        if (productType != null) {
            val restoreParams: QueryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(productType).build()
            client.queryPurchasesAsync(restoreParams) { result: BillingResult, list: List<Purchase> ->
                this.onPurchasesResult(
                    result, list
                )
            }
        } else {
            // With an empty type list, this runs at once with an empty list.
            callback?.accept(purchases)
        }
    }

    private fun onPurchasesResult(result: BillingResult, list: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(list)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        queryNextType()
    }

    companion object {
        @JvmStatic
        fun create(client: BillingClient, productTypes: List<String>): PurchaseRestorer {
            return PurchaseRestorer(client, productTypes)
        }
    }

}
