/*
 * Probes every server of the checker in parallel on the IO dispatcher, passing each LatencyProbe
 * the same result list, server list and processed set, then reports and returns the finite results
 * sorted fastest first.
 */
package app.dns.reconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun DnsLatencyCheckBlock(
    checker: DnsLatencyChecker,
    callback: LatencyCallback,
): LatencyResult {
    return coroutineScope {
        val latencies = mutableListOf<Pair<String, Float>>()
        val initialServers = checker.servers
        val currentServers = initialServers.toMutableList()
        val processedServers = mutableSetOf<String>()

        val jobs = initialServers.map { serverIp ->
            async(Dispatchers.IO) {
                LatencyProbe(
                    serverIp,
                    currentServers,
                    latencies,
                    processedServers,
                    callback,
                    checker
                )
            }
        }

        // coroutineScope makes a failure in any probe cancel the others and fail the whole check.
        jobs.awaitAll()

        // Filter out Infinity values and find minimum
        val validLatencies = latencies.filter { it.second != Float.POSITIVE_INFINITY }
        // Results of positive infinity are dropped; with no finite result, fastestDns falls back
        // to 1.1.1.1.
        val fastestDns = validLatencies.minByOrNull { it.second }?.first ?: "1.1.1.1"

        callback.onLatencyCheckComplete(validLatencies.sortedBy { it.second })

        // Sort results before returning
        val sortedResults = validLatencies.sortedBy { it.second }

        LatencyResult(fastestDns, sortedResults)
    }
}
