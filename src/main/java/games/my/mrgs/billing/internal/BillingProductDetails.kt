/*
 * Adapts a Play Billing ProductDetails to the product interface. Each price getter reads the
 * one-time purchase offer when there is one. Otherwise it reads the first pricing phase of the
 * subscription offer chosen by findSubscriptionOffer. If neither exists, it returns an empty
 * string.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails

class BillingProductDetails(val originalProduct: ProductDetails, private val productType: String) : AbstractBillingProduct() {
    /**
     * Filled lazily by findSubscriptionOffer. It stays null when no offer qualifies, so the search
     * runs again on each call.
     */
    private var subscriptionOffer: ProductDetails.SubscriptionOfferDetails? = null
    val offerToken: String
        get() {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) return offerDetails.zza()
            val offer = findSubscriptionOffer()
            // Empty string when there is neither a one-time offer nor a subscription offer without
            // an offer id.
            return offer?.offerToken ?: ""
        }

    override fun getCurrency(): String
         {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) return offerDetails.priceCurrencyCode
            // Only the first pricing phase of the chosen offer is read; getPrice and
            // getPriceMicros do the same.
            return findSubscriptionOffer()?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode ?: ""
        }
    override fun getDescription(): String
         = originalProduct.description
    override fun getPrice(): String
         {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) return offerDetails.formattedPrice
            return findSubscriptionOffer()?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice ?: ""
        }
    override fun getPriceMicros(): String
         {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) return offerDetails.priceAmountMicros.toString()
            return findSubscriptionOffer()?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros?.toString() ?: ""
        }
    override fun getSku(): String
         = originalProduct.productId
    override fun getTitle(): String
         = originalProduct.title
    override fun getType(): String
         = productType

    /**
     * Returns the first subscription offer whose offerId is null and caches it; returns null when
     * the list is null, empty, or every offer has an id.
     */
    private fun findSubscriptionOffer(): ProductDetails.SubscriptionOfferDetails? {
        if (subscriptionOffer != null) return subscriptionOffer

        val offerDetails = originalProduct.subscriptionOfferDetails
        if (offerDetails == null || offerDetails.isEmpty()) return subscriptionOffer

        for (offer in offerDetails) {
            if (offer.offerId == null) {
                subscriptionOffer = offer
                break
            }
        }
        return subscriptionOffer
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct, productType=$productType)"
    }
}
