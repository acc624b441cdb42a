package app.dns.reconnect

import net.obdeno.dns.MainActivity

/**
 * Runs a latency check over the activity's DNS servers, reporting results to the activity
 */
suspend fun DnsLatencyCoroutine(activity: MainActivity) {
    // The activity serves as the callback; the returned result is discarded.
    DnsLatencyCheckBlock(activity.dnsLatency, activity)
}
