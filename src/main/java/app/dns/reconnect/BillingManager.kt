/*
 * Tracks premium status from billing. The constructor connects at once, a successful connection
 * queries the purchases already held, and both that query and later purchase updates report to
 * premiumStatusListener. The listener is called through a null check, so a report that arrives
 * before a listener is set is dropped. onProductDetailsResponse casts the context to Activity
 * before it launches the flow.
 */
package app.dns.reconnect

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast

/**
 * Connects to billing when created, reads the existing purchases and tells the listener whether
 * premium is active. onProductDetailsResponse starts the purchase flow for the chosen plan.
 */
class BillingManager(val context: Context) {
    var premiumStatusListener: PremiumStatusListener? = null
    var isConnected = false
    /**
     * The lambda given to sy forwards every purchase update to onPurchasesUpdated.
     */
    val billingClient: i8 = h8(context).apply {
        c = sy { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }
        b = gi()
    }.a()

    init {
        connect()
    }

    fun connect() {
        billingClient.startConnection { billingResult ->
            isConnected = billingResult.a == i8.OK
            if (isConnected) {
                billingClient.queryPurchasesAsync { result, purchases ->
                    if (result.a == i8.OK) {
                        // Any held purchase counts as premium and an empty list as none. A failed
                        // query reports nothing.
                        premiumStatusListener?.onPremiumStatusChanged(purchases.isNotEmpty())
                    }
                }
            }
        }
    }

    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>, planId: String) {
        val productDetails = productDetailsList.firstOrNull()
        // Only the first product is used. A non-OK result or an empty list shows a toast, and no
        // flow starts.
        if (billingResult.a != i8.OK || productDetails == null) {
            Toast.makeText(context, "Subscription plans are not available right now", Toast.LENGTH_SHORT).show()
            return
        }
        billingClient.launchBillingFlow(context as Activity, productDetails, planId)
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // An OK result with a null or empty list also reaches the log, so this path can only turn
        // premium on.
        if (billingResult.a == i8.OK && !purchases.isNullOrEmpty()) {
            premiumStatusListener?.onPremiumStatusChanged(true)
        } else {
            Log.d("BillingManager", "Purchase not completed: ${billingResult.a}")
        }
    }
}
