/*
 * Builds a BillingProduct from a GAA ProductDetail by copying its fields once in init. The price
 * string comes from PriceFormatter, and the original price micros mirror the price micros.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.billing.BillingProduct

class GaaBillingProduct(private val productDetail: ProductDetail) : BillingProduct() {

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = PriceFormatter.formatPrice(productDetail)
        priceMicros = productDetail.priceAmountMicros
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        type = toProductType(productDetail.type)
        rawPurchaseInfo = productDetail.originalJson
    }

    fun getDetailType(): String {
        return productDetail.type
    }

    val originalJson: String
        get() = productDetail.originalJson

    /**
     * Maps the detail type "subscription" to "subs"; every other value, including unknown ones,
     * becomes "cons".
     */
    private fun toProductType(detailType: String): String {
        return when (detailType) {
            "subscription" -> "subs"
            else -> "cons"
        }
    }
}
