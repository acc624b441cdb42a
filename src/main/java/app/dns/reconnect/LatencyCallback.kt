package app.dns.reconnect

/**
 * Receives each server's latency as it arrives, then every result once all probes are done
 */
interface LatencyCallback {
    fun onLatencyResult(serverIp: String, latency: Float)
    fun onLatencyCheckComplete(allResults: List<Pair<String, Float?>>)
}
