package app.dns.reconnect

import net.obdeno.dns.MainActivity

/**
 * Reports a switch to a faster server: see KeepDnsBlock.
 */
fun SwitchDnsBlock(activity: MainActivity, results: List<Pair<String, Float>>) = KeepDnsBlock(activity, results)

/**
 * Puts fresh results back into the rows and into the latency map, and shows the current server's
 * reading when it answered.
 */
fun KeepDnsBlock(activity: MainActivity, results: List<Pair<String, Float>>) {
    activity.updateServerList(results)
    activity.updateServerListFromResults(results)
    results.find { it.first == activity.currentDnsIp }?.let { activity.updateLatencyDisplay(it.second) }
}
