/*
 * Acts as a transfer-manager delegate that turns a server payment-validation reply into analytics
 * events. uploadFinished parses the body and requires an outer status of 200 and a response
 * object. It wraps that object in PaymentCheck, then stops if the purchase is reported
 * server-to-server or is not the first client validation. Subscriptions go to trackSubscription,
 * which emits a trial or subscription event per product. Other purchases go to trackPurchase,
 * which emits one purchase per product. Both do nothing unless the shared analytics instance is an
 * AnalyticsImpl, and failed uploads are ignored.
 */
package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.internal.events.SubscriptionEvent
import games.my.mrgs.analytics.internal.events.TrialEvent
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

/**
 * PaymentCheckHandler
 * Receives status of payment validation and sends it to AppsFlyer
 */
class PaymentCheckHandler: MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFinished(data: String?, originalParams: MRGSMap?) {
        data ?: return
        // A body that is not valid JSON is logged and dropped, and the elvis return also handles
        // the null produced by the catch.
        val jsonResponse = try {
            JSONObject(data)
        } catch (e: Exception) {
            MRGSLog.d("MRGSAnalytics - payment handler error: $e")
            null
        } ?: return
        // A missing status reads as 0, so only an explicit 200 passes.
        if (jsonResponse.optInt("status") != 200) return
        val response = jsonResponse.optJSONObject("response") ?: run {
            MRGSLog.d("MRGSAnalytics trackPurchase failed, cause: response is null.")
            return
        }

        // The PaymentCheck constructor throws on an absent or empty transactionId. That error and
        // any others are logged here rather than passed back to the transfer manager.
        try {
            val paymentCheck = PaymentCheck(response)
            if (!paymentCheck.shouldSendToAppsflyer) {
                MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.")
                return
            }
            if (!paymentCheck.isFirstClientValidation()) {
                MRGSLog.d("MRGSAnalytics trackPurchase was sent before: $paymentCheck")
                return
            }
            MRGSLog.d("MRGSAnalytics trackPurchase: $paymentCheck")
            if (paymentCheck.isSubscription) {
                trackSubscription(paymentCheck)
            } else {
                trackPurchase(paymentCheck)
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSAnalytics trackPurchase failed, cause: ${e.message}", e)
        }
    }

    override fun uploadFailed(transaction: MRGSMap?, error: String?, originalParams: MRGSMap?) {}

    private fun trackSubscription(paymentCheck: PaymentCheck) {
        val analytics: MRGSAnalytics = AnalyticsImpl.getInstance()
        if (analytics is AnalyticsImpl) {
            val transactionId = paymentCheck.transactionId
            // Each product has its own try, so one failing event does not stop the rest.
            // trackPurchase has no such guard and relies on the catch in uploadFinished.
            paymentCheck.products.forEach { p ->
                try {
                    if (paymentCheck.isTrialPeriod) {
                        val event = TrialEvent.newEvent("google", transactionId, p)
                        analytics.trackTrial(event)
                    } else {
                        // Only status 0 marks an initial purchase, so ALREADY_EXIST or any other
                        // code gives false.
                        val isInitialPurchase = paymentCheck.paymentStatus == PaymentCheck.PaymentStatus.OK
                        val event = SubscriptionEvent.newEvent("google", transactionId, p, isInitialPurchase, paymentCheck.isTestPurchase)
                        analytics.trackSubscription(event)
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAnalytics trackSubscription failed: $e")
                }
            }
        }
    }

    private fun trackPurchase(paymentCheck: PaymentCheck) {
        val analytics: MRGSAnalytics = AnalyticsImpl.getInstance()
        if (analytics is AnalyticsImpl) {
            paymentCheck.products.forEach { p ->
                val productId = p.productId
                val transactionId = paymentCheck.transactionId
                val currency = p.currency
                val quantity = p.quantity
                // Test purchases are sent with a price of 0.0, while product, currency and
                // quantity are passed unchanged.
                val price = if (paymentCheck.isTestPurchase) 0.0 else p.price
                analytics.trackPurchase(productId, transactionId, currency, quantity, price)
            }
        }
    }
}
