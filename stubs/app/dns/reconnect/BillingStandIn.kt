// Stand-in for Google Play Billing, which is not rebuilt here. It keeps the obfuscated names that
// MainActivity imports (i8 the client, h8 its builder, sy the purchases listener, gi the pending
// purchases setting, uy the product query, vy a product, dg0 the product list) and adds only what
// BillingManager calls. It always answers unpaid: it has no purchases unless a test's own call adds
// one to i8.purchases, and every purchase flow ends cancelled. Answers come later on the main
// looper, as Play's do.
package app.dns.reconnect

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(@JvmField val a: Int)

class Purchase(val productId: String)

class ProductDetails(val product: vy)

fun interface sy {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class gi

class vy

class dg0(val products: List<vy>) {
    companion object {
        fun k(products: List<vy>) = dg0(products.toList())
    }
}

class uy {
    var a: dg0? = null
}

class h8(context: Context) {
    var b: gi? = null
    var c: sy? = null

    fun a() = i8(c)
}

class i8(private val purchasesUpdatedListener: sy?) {
    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: (BillingResult) -> Unit) {
        main.post { listener(BillingResult(OK)) }
    }

    fun queryPurchasesAsync(listener: (BillingResult, List<Purchase>) -> Unit) {
        main.post { listener(BillingResult(OK), purchases.toList()) }
    }

    // Product details query: each product asked for is served
    fun d(params: uy, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        main.post { listener(BillingResult(OK), params.a?.products.orEmpty().map { ProductDetails(it) }) }
    }

    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, planId: String): BillingResult {
        main.post { purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(USER_CANCELED), null) }
        return BillingResult(OK)
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1

        // Empty unless a test's own call adds a purchase
        val purchases = mutableListOf<Purchase>()
    }
}
