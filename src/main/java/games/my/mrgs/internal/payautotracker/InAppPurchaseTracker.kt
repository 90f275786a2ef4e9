/*
 * Watches for the billing library's proxy activity and then reports new purchases to metrics. A
 * single process-wide instance from getInstance holds the billing wrapper;
 * initializeBillingWrapper must run first, or tracking is skipped. Each matching activity starts a
 * background history query, and each newly seen purchase goes to MetricsCenter.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

class InAppPurchaseTracker {
    private var billingClientWrapper : InAppGoogleBillingClientWrapper? = null

    private constructor()

    fun initializeBillingWrapper(context: Context) {
        try {
            billingClientWrapper = InAppGoogleBillingClientWrapper()
            billingClientWrapper?.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (ex: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${ex.message}")
        }
    }

    fun trackPurchasesIfAvailable(activity : Activity) {
        // Compares the class name as a string, so no billing library class is referenced; tracking
        // runs only for that proxy activity.
        val canTrackGooglePurchase = billingClientWrapper != null &&
                GOOGLE_BILLING_ACTIVITY_NAME == activity.javaClass.name
        if (canTrackGooglePurchase) {
            MRGSThreadUtil.invokeInBackground {
                trackPurchases()
            }
        }
    }

    private fun trackPurchases() {
        // The history callback gets only purchases not already in the stored history, so those
        // already stored are not sent again.
        billingClientWrapper?.getPurchaseHistory { historyPurchaseSet ->
            historyPurchaseSet?.forEach { item ->
                sendPurchaseRequest(item)
                MRGSLog.d("$TAG sendPurchaseRequest item: ${item.getProductIds()}")
            }
        }
    }
    
    private fun sendPurchaseRequest(purchase : InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }

    companion object {
        private val TAG = InAppPurchaseTracker::class.simpleName
        private const val GOOGLE_BILLING_ACTIVITY_NAME : String = "com.android.billingclient.api.ProxyBillingActivity"

        @Volatile
        private var instance: InAppPurchaseTracker? = null

        @JvmStatic
        fun getInstance(): InAppPurchaseTracker {
            // Double-checked locking: the volatile field is read without the lock, and the second
            // check inside synchronized stops two threads from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker().also { instance = it }
            }
        }
    }
}
