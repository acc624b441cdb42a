package app.dns.reconnect

/**
 * Measures one server and records it in the shared collections, Infinity when it did not answer.
 * Only an answered probe is reported to the callback.
 */
fun LatencyProbe(
    serverIp: String,
    remainingServers: MutableList<String>,
    latencies: MutableList<Pair<String, Float>>,
    processedServers: MutableSet<String>,
    callback: LatencyCallback,
    checker: DnsLatencyChecker,
) {
    val latency = checker.measureLatency(serverIp)
    // The probes run in parallel, so the shared collections change under one lock
    synchronized(latencies) {
        latencies.add(serverIp to (latency ?: Float.POSITIVE_INFINITY))
        processedServers.add(serverIp)
        remainingServers.remove(serverIp)
    }
    if (latency != null) {
        callback.onLatencyResult(serverIp, latency)
    }
}
