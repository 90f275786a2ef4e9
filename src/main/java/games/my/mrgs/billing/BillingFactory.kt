/*
 * Picks the MRGSBilling implementation for the configured platform. createBilling takes the
 * createNewBilling path only when canUseNewBilling is true. That path returns PlayBillingManager
 * just for ANDROID and otherwise falls back to createOldBilling. createOldBilling maps each listed
 * platform to its own billing class and any other platform to BillingStub.
 */
package games.my.mrgs.billing

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.PlayBillingManager

internal fun createBilling(
    context: Context,
    params: MRGServiceParams,
    samsungParams: MRGSSamsungBillingParams?,
    canUseNewBilling: Boolean = false
): MRGSBilling {
    return if (canUseNewBilling) {
        createNewBilling(context, params, samsungParams)
    } else {
        createOldBilling(params, samsungParams)
    }
}

private fun createNewBilling(
    context: Context,
    params: MRGServiceParams,
    samsungParams: MRGSSamsungBillingParams?
): MRGSBilling {
    return when (params.platform) {
        MRGSPlatform.ANDROID -> PlayBillingManager(context)
        else -> createOldBilling(params, samsungParams)
    }
}

private fun createOldBilling(
    params: MRGServiceParams,
    samsungParams: MRGSSamsungBillingParams?
): MRGSBilling {
    return when (params.platform) {
        MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling.newInstance()
        MRGSPlatform.ANDROID -> GoogleBilling.newInstance()
        MRGSPlatform.AMAZON -> AmazonBilling.newInstance()
        MRGSPlatform.ONESTORE -> OneStoreBilling.newInstance()
        MRGSPlatform.HUAWEI -> HuaweiBilling.newInstance()
        // Only the Samsung branch uses samsungParams, which may be null here.
        MRGSPlatform.SAMSUNG -> SamsungBilling.newInstance(samsungParams)
        else -> BillingStub.newInstance()
    }
}
