/*
 * Robolectric tests of CustomVpnService and the activity's Start/Stop toggle. Each test builds the
 * service from an Intent, either the one the activity started or one made by command.
 * ShadowVpnBuilder records every established tunnel with its address, DNS server and descriptor.
 * The checks wait with idleUntil for the interface or the tunnel list, and use short sleeps where
 * they must show that no further tunnel appears.
 */
package net.obdeno.dns

import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.animation.TranslateAnimation
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class VpnServiceTest : AppTest() {
    /**
     * The dns_server extra stays null when no address is given, which is how an UPDATE_DNS without
     * a server is sent.
     */
    private fun command(action: String, dns: String? = null) =
        Intent(RuntimeEnvironment.getApplication(), CustomVpnService::class.java).setAction(action).putExtra("dns_server", dns)

    /**
     * Runs create and one START command, then waits for an interface, so callers begin with the
     * first recorded tunnel.
     */
    private fun startedService(dns: String): CustomVpnService {
        val service = Robolectric.buildService(CustomVpnService::class.java, command("START", dns)).create().startCommand(0, 1).get()
        idleUntil { service.vpnInterface != null }
        return service
    }

    /**
     * ParcelFileDescriptor.getFd throws IllegalStateException once the descriptor is closed, so
     * this detects closing without touching the file.
     */
    private fun closed(tunnel: ShadowVpnBuilder.Tunnel) = runCatching { tunnel.pfd.fd }.exceptionOrNull() is IllegalStateException

    // The old interface is closed on Dispatchers.IO just after the new one is established
    private fun idleUntilMoved() = idleUntil { ShadowVpnBuilder.tunnels.size == 2 && closed(ShadowVpnBuilder.tunnels[0]) }

    @Test
    fun startConnectsThroughTheServiceAndStopDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        val activity = startSettled().get()
        val toggle = activity.findViewById<MaterialButton>(R.id.toggleButton)
        val status = activity.findViewById<TextView>(R.id.statusText)
        row(activity, "Google").performClick()
        toggle.performClick()

        // The START Intent the activity issued must carry the selected Google address. The service
        // is then started with that very Intent.
        val start = shadowOf(activity.application).nextStartedService
        assertEquals("START", start.action)
        assertEquals("8.8.8.8", start.getStringExtra("dns_server"))
        val service = Robolectric.buildService(CustomVpnService::class.java, start).create().startCommand(0, 1).get()
        // Waits for both the tunnel and a latency reading such as "12ms". A query count of 1 on
        // the loopback responder shows that one probe was sent.
        idleUntil { service.vpnInterface != null && activity.latencyText.text.matches(Regex("\\d+ms")) }
        assertEquals("8.8.8.8", ShadowVpnBuilder.tunnels.single().dns)
        assertEquals("172.16.0.0/24", ShadowVpnBuilder.tunnels.single().address)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("CONNECTED", status.text)
        assertEquals("Stop", toggle.text)
        assertEquals(1, responder.queries.get())

        toggle.performClick()
        val stop = shadowOf(activity.application).nextStartedService
        assertEquals("STOP", stop.action)
        // By the time STOP returns START_NOT_STICKY, the interface is cleared and the tunnel's
        // descriptor is closed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
        assertNull(service.vpnInterface)
        assertTrue(closed(ShadowVpnBuilder.tunnels.single()))
        assertEquals("DISCONNECTED", status.text)
        assertEquals("Start", toggle.text)
    }

    @Test
    fun startRefusesWithoutAUsableSelection() {
        ShadowVpnService.setPrepareResult(null)
        // commit writes synchronously, so the activity loads Google as blocked.
        RuntimeEnvironment.getApplication().getSharedPreferences("dns_preferences", Context.MODE_PRIVATE)
            .edit().putStringSet("blocked_servers", setOf("Google")).commit()
        val activity = startSettled().get()
        val toggle = activity.findViewById<MaterialButton>(R.id.toggleButton)

        // With nothing selected, Start only shakes the button. Selecting the blocked Google then
        // gives the toast, and no service starts in either case.
        toggle.performClick()
        assertTrue(toggle.animation is TranslateAnimation)
        row(activity, "Google").performClick()
        toggle.performClick()
        assertEquals("Cannot connect to blocked server. Please select another server.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedService)
        assertEquals("DISCONNECTED", activity.findViewById<TextView>(R.id.statusText).text)
    }

    @Test
    fun updateDnsMovesTheTunnelOnlyWithANewServer() {
        val service = startedService("8.8.8.8")
        // A new server returns START_STICKY and establishes a second tunnel with it.
        assertEquals(Service.START_STICKY, service.onStartCommand(command("UPDATE_DNS", "1.1.1.1"), 0, 2))
        idleUntilMoved()
        assertEquals("1.1.1.1", ShadowVpnBuilder.tunnels[1].dns)
        assertEquals("1.1.1.1", service.dnsServer)

        // Without a server the command returns START_NOT_STICKY. The sleep gives any stray tunnel
        // time to appear before the checks that there are still two tunnels and the service still
        // holds the second.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("UPDATE_DNS"), 0, 3))
        Thread.sleep(200)
        assertEquals(2, ShadowVpnBuilder.tunnels.size)
        assertEquals(ShadowVpnBuilder.tunnels[1].pfd, service.vpnInterface)
    }

    @Test
    fun batteryBroadcastReEstablishesOnlyARunningTunnel() {
        val service = startedService("9.9.9.9")
        service.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        idleUntilMoved()
        assertEquals("9.9.9.9", ShadowVpnBuilder.tunnels[1].dns)

        // After STOP, a battery broadcast must not bring a tunnel back.
        service.onStartCommand(command("STOP"), 0, 2)
        service.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        idle()
        Thread.sleep(200)
        assertEquals(2, ShadowVpnBuilder.tunnels.size)
        assertNull(service.vpnInterface)
    }
}
