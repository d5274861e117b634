/*
 * Answers whether the product with id premium is purchased, by asking a BillingClient built from
 * the context.
 */
package `in`.miriren.tvusagelambass.purchase

import android.content.Context
import com.android.billingclient.api.BillingClient

class PurchaseManager(context: Context) {
    private val billingClient = BillingClient(context)

    fun isPremiumPurchased() = billingClient.isPurchased(PREMIUM_PRODUCT_ID)

    companion object {
        const val PREMIUM_PRODUCT_ID = "premium"
    }
}
