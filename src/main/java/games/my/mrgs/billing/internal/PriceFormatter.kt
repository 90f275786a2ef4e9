package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.MRGSLog
import java.util.Currency

internal object PriceFormatter {
    @JvmStatic
    fun formatPrice(detail: ProductDetail): String {
        // Non-numeric prices are returned untouched; numeric ones get the currency symbol
        // appended, e.g. "1000" with KRW becomes "1000 ₩" depending on locale.
        val price = detail.price.toDoubleOrNull()
        if (price == null) {
            // В случае, если цена не является числом, возвращаем цену как есть
            return detail.price
        } else {
            // В случае, если цена является числом, форматируем ее как строку
            return try {
                // Throws for an unknown currency code, which falls back to the raw price.
                val currency = Currency.getInstance(detail.priceCurrencyCode)
                "${detail.price} ${currency.symbol}"
            } catch (e: Exception) {
                // при ошибке возвращаем цену как есть
                MRGSLog.error("ProductDetail#getLocalizedPrice failed: " + e.message, e)
                detail.price
            }
        }
    }
}
