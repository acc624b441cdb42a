/*
 * Every ten minutes, while the VPN and smart mode stay on, re-measures DNS latency and moves the
 * VPN to the fastest unblocked server. State is read from and written to the shared MainActivity,
 * and the result screens run on the main thread.
 */
package app.dns.reconnect

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.obdeno.dns.CustomVpnService
import net.obdeno.dns.MainActivity
import kotlin.coroutines.coroutineContext

suspend fun AutoReconnectLoop(activity: MainActivity) {
    // A missing Job counts as active, so then only the two activity flags can end the loop.
    while ((coroutineContext[Job]?.isActive ?: true) && activity.isVpnActive && activity.isSmartModeEnabled) {
        delay(600000) // Wait 10 minutes before each check

        // continue returns to the loop condition, which is now false, so turning either flag off
        // during the wait ends the loop unchecked.
        if (!activity.isVpnActive || !activity.isSmartModeEnabled) {
            continue
        }

        Log.d("AutoReconnect", "Performing smart reconnection check")

        // Clear existing results
        activity.serverLatencyResults.clear()

        // Get current DNS latencies
        val currentLatencies = withContext(Dispatchers.IO) {
            activity.dnsLatency.measureAllServers()
        }

        // Get blocked server IPs
        val blockedIps = activity.blockedServers.flatMap {
            activity.dnsProviderIPs[it] ?: emptyList()
        }

        // Filter out blocked servers
        val validLatencies = currentLatencies
            .filterNot { it.first in blockedIps }

        // Find new lowest latency
        val newBestIp = validLatencies.minByOrNull { it.second }?.first ?: activity.currentDnsIp

        if (newBestIp != activity.currentDnsIp) {
            Log.d("AutoReconnect", "Switching from ${activity.currentDnsIp} to $newBestIp")

            // Update VPN and UI
            val newDnsName = activity.getProviderNameFromIP(newBestIp)

            // Update VPN
            val updateIntent = Intent(activity.applicationContext, CustomVpnService::class.java)
            updateIntent.action = "UPDATE_DNS"
            updateIntent.putExtra("dns_server", newBestIp)
            activity.startService(updateIntent)

            // Update UI
            activity.currentDnsIp = newBestIp
            activity.currentDnsName = newDnsName

            withContext(Dispatchers.Main) {
                SwitchDnsBlock(activity, currentLatencies)
            }

        } else {
            Log.d("AutoReconnect", "Staying with current DNS: ${activity.currentDnsIp}")

            withContext(Dispatchers.Main) {
                KeepDnsBlock(activity, currentLatencies)
            }

        }
    }
}
