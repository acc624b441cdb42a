/*
 * Base class for the Robolectric app tests. Before each test it resets the shared loopback
 * responder and points the probe address property at it. After each test it clears i8.purchases
 * and closes and forgets every tunnel in ShadowVpnBuilder.tunnels. Subclasses start the activity
 * with start or startSettled, then call idle or idleUntil so that work finished on IO threads
 * shows up on the main looper.
 */
package net.obdeno.dns

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import app.dns.reconnect.LoopbackDnsResponder
import app.dns.reconnect.i8
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Points every probe at the loopback DNS responder before the app starts, and helps drive it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun pointProbesAtResponder() {
        // A single companion responder serves every test, so its delay, drop rate and query count
        // must be reset each time.
        responder.delayMs = 0
        responder.dropEvery = 0
        responder.queries.set(0)
        // The property is set before the activity starts, so even the startup latency check goes
        // to the responder.
        System.setProperty("dns.probe.address", responder.address)
    }

    @After
    fun clearHost() {
        // Clears i8.purchases and each recorded tunnel so that no state carries into the next
        // test.
        i8.purchases.clear()
        ShadowVpnBuilder.tunnels.onEach { it.pfd.close() }.clear()
    }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    // Started, with the start's latency check over
    fun startSettled(): ActivityController<MainActivity> = start().also { controller ->
        val activity = controller.get()
        // Waits for at least 30 queries at the responder and for no pending checks. The sleep and
        // the extra idle let late callbacks land before the count is zeroed, so each test starts
        // counting from 0.
        idleUntil { responder.queries.get() >= 30 && activity.pendingLatencyChecks.isEmpty() }
        Thread.sleep(100)
        idle()
        responder.queries.set(0)
    }

    fun row(activity: MainActivity, name: String): LinearLayout {
        val list = activity.findViewById<LinearLayout>(R.id.serverListLayout)
        // A row matches when its first text starts with the name plus a space, so a name that
        // merely begins another name's row does not match.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .first { (it.getChildAt(0) as TextView).text.startsWith("$name ") }
    }

    fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Work that hops to Dispatchers.IO and back: idle the main looper until it shows
    fun idleUntil(condition: () -> Boolean) {
        // A ten-second cap makes a condition that never holds fail with "timed out" instead of
        // hanging. Each pass sleeps 10 ms for the IO threads, then drains the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    companion object {
        val responder = LoopbackDnsResponder()
    }
}
