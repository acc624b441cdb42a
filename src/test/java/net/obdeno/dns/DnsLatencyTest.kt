/*
 * Tests the latency path against the loopback responder. They check that a dropped query gives no
 * reading and that packet loss is a percentage of the servers. They also check that the latency
 * text colour follows the loss. Finally they check that the auto-reconnect loop switches to the
 * fastest server that is not blocked, then stays there on the next round.
 */
package net.obdeno.dns

import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.dns.reconnect.AutoReconnectLoop
import app.dns.reconnect.DnsLatencyChecker
import app.dns.reconnect.loadDnsLatency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DnsLatencyTest : AppTest() {
    @Test
    fun measureLatencyIsNullWhenNoAnswerComes() {
        // When every second query is dropped, the first probe gets an answer and the second waits
        // out the timeout and returns null.
        responder.dropEvery = 2
        assertNotNull(DnsLatencyChecker().measureLatency("8.8.8.8"))
        assertNull(DnsLatencyChecker().measureLatency("8.8.8.8"))
    }

    @Test
    fun getDnsLatencyReportsLossAndLoadDnsLatencyColoursByIt() {
        val activity = startSettled().get()
        activity.dnsLatency.servers = listOf("8.8.8.8", "8.8.4.4")
        responder.dropEvery = 2
        // Two servers with one unanswered give (2 - 1) * 100 / 2 = 50.0.
        assertEquals(50.0, activity.dnsLatency.getDnsLatency().packetLoss, 0.0)

        // A drop rate of 0, 2 and 1 gives no, half and full loss, which are expected to colour the
        // text green, orange and red.
        for ((dropEvery, colour) in listOf(0 to R.color.green, 2 to R.color.orange, 1 to R.color.red)) {
            responder.dropEvery = dropEvery
            responder.queries.set(0)
            // Clearing the text means the wait below sees only the new reading.
            activity.latencyText.text = ""
            activity.lifecycleScope.launch(Dispatchers.IO) { loadDnsLatency(activity) }
            idleUntil { activity.latencyText.text.endsWith("ms avg") }
            assertEquals(activity.getColor(colour), activity.latencyText.currentTextColor)
        }
    }

    @Test
    fun autoReconnectSwitchesToTheFastestUnblockedServerOrStays() {
        val activity = startSettled().get()
        val application = shadowOf(activity.application)
        activity.isVpnActive = true
        activity.isSmartModeEnabled = true
        activity.currentDnsIp = "1.1.1.1"
        activity.blockedServers.add("Cisco")
        // Cisco is blocked but still measured, so both names later appear in the results while
        // only Google can be switched to.
        activity.dnsLatency.servers = listOf("8.8.8.8", "208.67.222.222")
        val loop = activity.lifecycleScope.launch { AutoReconnectLoop(activity) }

        // Moves the main looper's clock ahead ten minutes so that the loop's delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        idleUntil { activity.currentDnsIp == "8.8.8.8" && activity.latencyText.text.endsWith("ms") }
        val update = application.nextStartedService
        // The switch reaches the service as an UPDATE_DNS start that carries the new address.
        assertEquals("UPDATE_DNS", update.action)
        assertEquals("8.8.8.8", update.getStringExtra("dns_server"))
        assertEquals("Google", activity.currentDnsName)
        assertEquals(setOf("Google", "Cisco"), activity.serverLatencyResults.keys)

        // The second round is already on the fastest server, so it starts no service and keeps
        // 8.8.8.8.
        activity.latencyText.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        idleUntil { activity.latencyText.text.endsWith("ms") }
        assertNull(application.nextStartedService)
        assertEquals("8.8.8.8", activity.currentDnsIp)
        // The loop runs until cancelled, so it is stopped here so that it does not outlive the
        // test.
        loop.cancel()
    }
}
