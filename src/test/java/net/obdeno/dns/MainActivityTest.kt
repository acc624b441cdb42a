/*
 * Checks the main screen after a start. The screen should show the disconnected status, the Start
 * label and 14 provider rows. Once the startup latency check ends, every row should show a
 * whole-millisecond reading in ascending order, and bestDnsServer should match
 * findBestAvailableServer.
 */
package net.obdeno.dns

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    /**
     * Only LinearLayout children count as rows, and each row's first child holds its label.
     */
    private fun rows(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.serverListLayout).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .map { (it.getChildAt(0) as TextView).text.toString() }
    }

    @Test
    fun startsDisconnectedWithTheProviders() {
        val activity = start().get()
        assertEquals("DISCONNECTED", activity.findViewById<TextView>(R.id.statusText).text)
        assertEquals("Start", activity.findViewById<MaterialButton>(R.id.toggleButton).text)
        assertEquals(14, rows(activity).size)
    }

    @Test
    fun latencyCheckFillsAndSortsTheRows() {
        val activity = start().get()
        // Waits until no check is pending and all 14 servers have a result, then drains the last
        // UI updates.
        idleUntil { activity.pendingLatencyChecks.isEmpty() && activity.serverLatencyResults.size == 14 }
        idle()
        val rows = rows(activity)
        assertEquals(14, rows.size)
        // The pattern requires a one-word name and an integer followed by ms, so a row without a
        // reading fails.
        rows.forEach { assertTrue(it, Regex("\\w+ \\d+ms").matches(it)) }
        // Takes the number between the space and ms. For example, "Google 12ms" gives 12.
        val latencies = rows.map { it.substringAfter(' ').removeSuffix("ms").toInt() }
        assertEquals(latencies.sorted(), latencies)
        assertEquals(activity.findBestAvailableServer(), activity.bestDnsServer)
    }
}
