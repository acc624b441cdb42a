/*
 * Runs a foreground VPN service driven by intent actions. START posts an ongoing notification,
 * registers for battery broadcasts and hands VPN setup for the chosen DNS server to updateDns on
 * an IO coroutine. UPDATE_DNS does only that last step, and STOP closes the interface and stops
 * the service. createVpnBuilder records the DNS server on the service and returns a builder for a
 * one-address tunnel using it. vpnInterface and batteryReceiver are shared with onDestroy, which
 * releases both.
 */
package net.obdeno.dns

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.BatteryManager
import android.os.ParcelFileDescriptor
import android.os.Process
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.dns.reconnect.updateDns

class CustomVpnService : VpnService() {

    companion object {
        const val DEFAULT_STATE = 0
        
        fun createVpnBuilder(service: CustomVpnService, dns: String): VpnService.Builder {
            service.dnsServer = dns
            return service.Builder().apply {
                setSession("CustomVpnService")
                addDnsServer(dns)
                addAddress("172.16.0.0", 24)
                setMtu(1500)
            }
        }
    }
    
    var vpnInterface: ParcelFileDescriptor? = null
    var batteryReceiver: BatteryReceiver? = null
    val NOTIFICATION_ID = 1337
    /**
     * Default server, replaced whenever createVpnBuilder runs.
     */
    var dnsServer = "1.1.1.1"

    override fun onDestroy() {
        super.onDestroy()
        // Unregister only when registered; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        batteryReceiver?.let {
            unregisterReceiver(it)
            batteryReceiver = null
        }
        vpnInterface?.close()
        vpnInterface = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                // This local shadows the field; a missing extra falls back to the same default.
                val dnsServer = intent.getStringExtra("dns_server") ?: "1.1.1.1"

                val channelId = "dns_service_channel"
                val channelName = "DNS Optimization Service"

                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    setShowBadge(false)
                }

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // On a repeated START, creating a channel that already exists with the same values
                // does nothing.
                notificationManager.createNotificationChannel(channel)

                // Intent that opens MainActivity from the notification
                val resultIntent = Intent(this, MainActivity::class.java)

                // Create the PendingIntent
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Create the Builder instance
                val builder = NotificationCompat.Builder(this, channelId)

                // Set content objects (Title, Text, Icon)
                builder.setContentTitle("ObdeNo DNS Active")
                builder.setContentText("Optimizing network performance")

                builder.setSmallIcon(R.drawable.menu_icon)
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                builder.setOngoing(true)
                builder.setContentIntent(pendingIntent)

                val notification = builder.build()

                // Promotes the service with the ongoing notification before any VPN work starts.
                startForeground(NOTIFICATION_ID, notification)

                // Start battery monitoring; a repeated START first drops the earlier receiver
                batteryReceiver?.let { unregisterReceiver(it) }
                batteryReceiver = BatteryReceiver(this)
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_BATTERY_LOW)
                    addAction(Intent.ACTION_BATTERY_OKAY)
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_POWER_DISCONNECTED)
                }
                registerReceiver(batteryReceiver, filter)

                // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
                // registering anything. Level and scale become -1 when that intent or its extras
                // are absent.
                val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

                try {
                    // Raises the priority of the thread running onStartCommand; a failure here is
                    // ignored.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
                } catch (e: Exception) {
                    // ignore
                }

                // VPN setup runs on the IO dispatcher so onStartCommand returns without blocking
                // the main thread. An interface from an earlier START is closed once the new one
                // is up.
                CoroutineScope(Dispatchers.IO).launch {
                    updateDns(this@CustomVpnService, dnsServer)
                }

                // START_STICKY asks the system to recreate the service after it is killed. That
                // restart delivers a null intent, which falls through to START_NOT_STICKY below.
                return START_STICKY
            }
            "STOP" -> {
                // The battery receiver stays registered until stopSelf leads to onDestroy.
                vpnInterface?.close()
                vpnInterface = null
                stopSelf()
                return START_NOT_STICKY
            }
            "UPDATE_DNS" -> {
                // Without the extra the action does nothing and the service is not kept sticky.
                val newDns = intent.getStringExtra("dns_server") ?: return START_NOT_STICKY
                CoroutineScope(Dispatchers.IO).launch {
                    updateDns(this@CustomVpnService, newDns)
                }
                return START_STICKY
            }
        }
        // Reached on a null intent or an unrecognised action.
        return START_NOT_STICKY
    }
}
