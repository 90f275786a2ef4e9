/*
 * Wraps a server payment-validation JSON object and exposes its fields as typed values.
 * Construction fails at once when transactionId is missing or empty, while the other flags default
 * to false when absent. Products and paymentStatus are recomputed from the held JSON on every
 * read, so repeated calls parse it again.
 */
package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import org.json.JSONObject

class PaymentCheck(private val json: JSONObject) {

    /**
     * getString throws when the key is absent, and an empty value is rejected here, so every
     * constructed PaymentCheck has a non-empty transactionId.
     */
    val transactionId: String = json.getString("transactionId").run {
        if (isEmpty()) throw IllegalArgumentException("transactionId cannot be null or empty")
        this
    }
    val isTrialPeriod: Boolean = json.optBoolean("isTrialPeriod")
    val isTestPurchase: Boolean = json.optBoolean("isTestPurchase")
    val isSubscription: Boolean = json.optBoolean("isSubscription")
    /**
     * Unlike the other flags, a missing sendToAf defaults to true.
     */
    val shouldSendToAppsflyer: Boolean = json.optBoolean("sendToAf", true)

    // Rebuilt from the JSON on every access; malformed entries are skipped.
    val products: List<Product>
        get() = mutableListOf<Product>().apply {
            if (json.has("products")) {
                json.optJSONArray("products")?.let { array ->
                    for (index in 0 until array.length()) {
                        try {
                            add(Product(array.optJSONObject(index)))
                        } catch (e: Exception) {
                            MRGSLog.d("MRGSAppsflyer error: $e")
                        }
                    }
                }
            }
        }

    val paymentStatus: PaymentStatus
        get() {
            val code = json.optInt("status", -1)
            // A code with no matching entry, such as status 5, maps to UNKNOWN in the same way as
            // a missing status.
            return PaymentStatus.values().firstOrNull { it.code == code } ?: PaymentStatus.UNKNOWN
        }

    fun isFirstClientValidation(): Boolean {
        val code = json.optInt("status", PaymentStatus.UNKNOWN.code)
        // A negative status, including the -1 used when status is missing, is never a first
        // validation. Otherwise an explicit flag decides, and without one only status 0 (OK)
        // counts, so status 1 returns false.
        if (code < 0) return false
        return if (json.has("isFirstClientValidation")) {
            json.optBoolean("isFirstClientValidation", false)
        } else {
            code == PaymentStatus.OK.code
        }
    }

    override fun toString(): String {
        return json.toString()
    }

    class Product(json: JSONObject) {
        val productId: String = json.getString("productId")
        val price: Double = json.getDouble("price")
        val currency: String = json.getString("currency")
        val quantity: Int = json.optInt("quantity", 1)
    }

    enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2)
    }
}
