// Stand-in for the Play billing service, which cannot run here. Nothing is ever bought: only a
// test's own call to setPurchased marks a product as paid, and the purchase screen grants nothing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class BillingClient(private val context: Context) {
    fun isPurchased(productId: String) = productId in purchased

    fun launchBillingFlow(productId: String) {
        context.startActivity(
            Intent(context, BillingActivity::class.java).putExtra(EXTRA_PRODUCT_ID, productId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        const val EXTRA_PRODUCT_ID = "product_id"
        private val purchased = mutableSetOf<String>()

        /** For tests only. */
        fun setPurchased(productId: String, paid: Boolean) {
            if (paid) purchased.add(productId) else purchased.remove(productId)
        }
    }
}

class BillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "${intent.getStringExtra(BillingClient.EXTRA_PRODUCT_ID)} cannot be bought here."
        })
    }
}
