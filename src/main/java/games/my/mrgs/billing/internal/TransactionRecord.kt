/*
 * Records which user a transaction id belongs to and when. It round-trips through JSON under the
 * keys transaction, userId and transactionTime. Equality and hash code use only the id and the
 * user, so records that differ only in time match.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

internal class TransactionRecord {
    val transactionId: String
    val userId: String
    val transactionTime: Long

    /**
     * Stamps the record with MRGS.timeUnix() converted to Long.
     */
    constructor(transactionId: String, userId: String) : this(transactionId, userId, MRGS.timeUnix().toLong())

    constructor(transactionId: String, userId: String, transactionTime: Long) {
        this.transactionId = transactionId
        this.userId = userId
        this.transactionTime = transactionTime
    }

    /**
     * Missing keys give empty strings and a time of 0 instead of throwing.
     */
    constructor(jsonObject: JSONObject) {
        transactionId = jsonObject.optString("transaction", "")
        userId = jsonObject.optString("userId", "")
        transactionTime = jsonObject.optLong("transactionTime")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("transaction", transactionId)
        obj.put("userId", userId)
        obj.put("transactionTime", transactionTime)
        return obj
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is TransactionRecord) {
            return transactionId == other.transactionId &&
                    userId == other.userId
        }
        return false
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }
}
