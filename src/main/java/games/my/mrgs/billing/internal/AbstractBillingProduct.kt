package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

/**
 * Introductory price fields are fixed to empty strings and final, and the original price defaults
 * to the current price, so subclasses cannot report a discount.
 */
abstract class AbstractBillingProduct : MRGSBillingProduct {
    final override val introductoryPrice: String = ""
    final override val introductoryPriceMicros: String = ""
    final override val introductoryPriceCycles: String = ""
    final override val introductoryPeriod: String = ""
    override val originalPrice: String
        get() = price
    override val originalPriceMicros: String
        get() = priceMicros

    /**
     * Equality and hash use only the SKU and the exact runtime class, so two products with the
     * same SKU but different subclasses are never equal.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AbstractBillingProduct
        return sku == other.sku
    }

    final override fun hashCode(): Int {
        return sku.hashCode()
    }
}
