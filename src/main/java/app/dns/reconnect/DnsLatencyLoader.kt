package app.dns.reconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obdeno.dns.MainActivity
import net.obdeno.dns.R

/**
 * Helper function to measure DNS latency and show the result on the main thread
 */
suspend fun loadDnsLatency(activity: MainActivity) {
    val dnsLatency = activity.dnsLatency
    // The measurement runs on the caller's dispatcher. The views are only touched on Main.
    val result: LatencyResult = dnsLatency.getDnsLatency()

    withContext(Dispatchers.Main) {
        // An average of 12.34 shows as "12.3ms avg", using the default locale's decimal separator.
        activity.latencyText.text = String.format("%.1fms avg", result.averageLatency)
        // Set color based on packet loss
        activity.latencyText.setTextColor(activity.getColor(
            when {
                // Loss above 50% shows red, any loss up to 50% shows orange, and no loss shows
                // green.
                result.packetLoss > 50.0 -> R.color.red
                result.packetLoss > 0.0 -> R.color.orange
                else -> R.color.green
            }
        ))
    }
}
