package app.dns.reconnect

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * Measures DNS servers with one real query each over UDP. When the system property
 * dns.probe.address (host:port) is set, every probe goes there instead of <ip>:53.
 */
class DnsLatencyChecker {
    var servers: List<String> = emptyList()

    suspend fun checkAllServers(servers: List<String>, callback: LatencyCallback): LatencyResult {
        this.servers = servers
        return DnsLatencyCheckBlock(this, callback)
    }

    /**
     * Milliseconds from sending an A query for example.com until the reply with the same id, or
     * null when none comes within the timeout.
     */
    fun measureLatency(ip: String): Float? {
        val target = System.getProperty("dns.probe.address")
            ?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
            ?: InetSocketAddress(ip, 53)
        val id = Random.nextInt(0x10000)
        // Header (recursion desired, one question), then example.com, type A, class IN
        val query = ByteBuffer.allocate(29).putShort(id.toShort()).putShort(0x0100).putShort(1).put(ByteArray(6))
            .put(7).put("example".toByteArray()).put(3).put("com".toByteArray()).put(0)
            .putShort(1).putShort(1).array()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                val start = System.nanoTime()
                socket.send(DatagramPacket(query, query.size, target))
                val reply = DatagramPacket(ByteArray(512), 512)
                // Only a response (QR bit set) to this query counts
                do {
                    socket.receive(reply)
                    val data = reply.data
                    val replyId = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
                } while (reply.length < 12 || replyId != id || data[2].toInt() and 0x80 == 0)
                (System.nanoTime() - start) / 1_000_000f
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Probes every server once: the answered ones sorted, their average and the share lost.
     */
    fun getDnsLatency(): LatencyResult {
        val answered = measureAllServers().sortedBy { it.second }
        val loss = if (servers.isEmpty()) 0.0 else (servers.size - answered.size) * 100.0 / servers.size
        return LatencyResult(answered.firstOrNull()?.first ?: "1.1.1.1", answered, loss)
    }

    /**
     * Fresh (ip, latency) pairs of the servers that answered.
     */
    fun measureAllServers(): List<Pair<String, Float>> =
        servers.mapNotNull { ip -> measureLatency(ip)?.let { ip to it } }

    companion object {
        const val TIMEOUT_MS = 2000
    }
}
