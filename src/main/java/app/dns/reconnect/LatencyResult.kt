package app.dns.reconnect

/**
 * The fastest server and the answered results in ascending order. packetLoss is the percentage of
 * probes that got no answer.
 */
data class LatencyResult(
    val fastestDns: String,
    val results: List<Pair<String, Float>>,
    val packetLoss: Double = 0.0,
) {
    val averageLatency: Double = if (results.isEmpty()) 0.0 else results.map { it.second.toDouble() }.average()
}
