/*
 * Wraps one Play Billing purchase history record with its product type and gives it the JSON form
 * and the equality the tracker's cache relies on. The record-based constructor serves live history
 * queries; the string constructor rebuilds a record from JSON written by toJson, using the same
 * three keys. equals and hashCode let a hash set recognise a history record it already holds.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONException
import org.json.JSONObject

internal class InAppHistoryPurchase {
    private val record : PurchaseHistoryRecord
    private val type : String

    constructor(record : PurchaseHistoryRecord, type : String) {
        this.record = record
        this.type = type
    }

    /**
     * Throws JSONException when any of the three keys is missing; product ids, token and time then
     * come from parsing originalJson inside PurchaseHistoryRecord.
     */
    @Throws(JSONException::class)
    constructor(historyPurchaseString: String) {
        val jsonObject = JSONObject(historyPurchaseString)
        type = jsonObject.getString(PURCHASE_TYPE)
        val originalJson = jsonObject.getString(PURCHASE_RECORD_ORIGINAL)
        val signature = jsonObject.getString(PURCHASE_SIGNATURE)
        record = PurchaseHistoryRecord(originalJson, signature)
    }

    fun getProductIds(): List<String> {
        return record.products
    }

    fun getPurchaseToken(): String {
        return record.purchaseToken
    }

    fun getPurchaseTime(): Long {
        return record.purchaseTime
    }

    fun getSignature(): String {
        return record.signature
    }

    fun getDeveloperPayload(): String {
        return record.developerPayload
    }

    fun getPurchaseType(): String {
        return type
    }

    fun getOriginalJson(): String {
        return record.originalJson
    }

    @Throws(JSONException::class)
    fun toJson() : JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(PURCHASE_RECORD_ORIGINAL, getOriginalJson())
        jsonObject.put(PURCHASE_SIGNATURE, getSignature())
        jsonObject.put(PURCHASE_TYPE, getPurchaseType())
        return jsonObject
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }

        // The product type is not compared. Two purchases match when this one's product ids
        // include all of the other's and token, time and signature are equal.
        other as InAppHistoryPurchase
        return getProductIds().containsAll(other.getProductIds()) &&
               getPurchaseToken() == other.getPurchaseToken() &&
               getPurchaseTime() == other.getPurchaseTime() &&
               getSignature() == other.getSignature()
    }

    override fun hashCode(): Int {
        // Hashes one combined list of products, then token, time and signature; for example [gem]
        // with token t, time 5 and signature s hashes [gem, t, 5, s]. The type is left out, as in
        // equals.
        return ((getProductIds() + getPurchaseToken()).plus(getPurchaseTime()))
                .plus(getSignature())
                .hashCode()
    }

    companion object {
        private const val PURCHASE_RECORD_ORIGINAL = "jsonOriginalPurchaseInfo"
        private const val PURCHASE_SIGNATURE = "purchaseSignature"
        private const val PURCHASE_TYPE = "type"
    }
}
