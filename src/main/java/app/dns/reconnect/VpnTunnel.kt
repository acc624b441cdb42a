package app.dns.reconnect

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import net.obdeno.dns.CustomVpnService

/**
 * Builds the tunnel with [dns] and keeps its interface on the service (null without VPN consent).
 */
fun startVpn(service: CustomVpnService, dns: String) {
    service.vpnInterface = CustomVpnService.createVpnBuilder(service, dns).establish()
}

/**
 * Moves the running tunnel to [newDns]. The old interface is closed once the new one is up.
 */
fun updateDns(service: CustomVpnService, newDns: String) {
    val oldInterface = service.vpnInterface
    startVpn(service, newDns)
    oldInterface?.close()
}

/**
 * Keeps the tunnel going across a power change by re-establishing it with the current DNS.
 */
fun handleBatteryState(service: CustomVpnService) {
    val batteryStatus = service.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    Log.d("CustomVpnService", "Battery $level/$scale, re-establishing the tunnel")
    updateDns(service, service.dnsServer)
}
