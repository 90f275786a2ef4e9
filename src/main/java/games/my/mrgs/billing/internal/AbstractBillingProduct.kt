/*
 * Base for billing products. The introductory-price getters always return an empty string, and the
 * original price falls back to the current price. Equality and hash code depend only on the SKU
 * and the exact runtime class.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

abstract class AbstractBillingProduct : MRGSBillingProduct {
    final override fun getIntroductoryPrice(): String = ""
    final override fun getIntroductoryPriceMicros(): String = ""
    final override fun getIntroductoryPriceCycles(): String = ""
    final override fun getIntroductoryPeriod(): String = ""
    override fun getOriginalPrice(): String =
        price
    override fun getOriginalPriceMicros(): String =
        priceMicros

    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means two different subclasses with the same SKU are never equal.
        if (javaClass != other?.javaClass) return false
        other as AbstractBillingProduct
        return sku == other.sku
    }

    final override fun hashCode(): Int {
        return sku.hashCode()
    }
}
