/*
 * Declares the callback that receives each reported premium status as a boolean.
 */
package app.dns.reconnect

interface PremiumStatusListener {
    fun onPremiumStatusChanged(hasPremiumFeatures: Boolean)
}
