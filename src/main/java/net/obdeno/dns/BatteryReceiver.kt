/*
 * Receives battery-low, battery-okay and power-connected broadcasts and, only while the service
 * has a VPN interface, runs handleBatteryState for it on an IO coroutine.
 */
package net.obdeno.dns

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.dns.reconnect.handleBatteryState

class BatteryReceiver(private val service: CustomVpnService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_BATTERY_OKAY -> {
                if (service.vpnInterface != null) {
                    // A new scope per broadcast lets onReceive return at once.
                    CoroutineScope(Dispatchers.IO).launch {
                        handleBatteryState(service)
                    }
                }
            }
        }
    }
}
