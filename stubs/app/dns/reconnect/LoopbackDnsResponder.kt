// Stand-in for the public DNS servers, which cannot be reached here: a small DNS responder on
// loopback. It answers each query with a reply to it (the same id and question, no error, no
// records) after delayMs, and leaves every dropEvery-th query unanswered. Runs and tests point
// DnsLatencyChecker at it with the system property dns.probe.address=<address>.
package app.dns.reconnect

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class LoopbackDnsResponder(var delayMs: Long = 0, var dropEvery: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val replies = Executors.newSingleThreadScheduledExecutor()
    val queries = AtomicInteger()
    val address = "127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true, name = "LoopbackDnsResponder") {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    break
                }
                val count = queries.incrementAndGet()
                if (dropEvery > 0 && count % dropEvery == 0) continue
                val reply = reply(packet.data.copyOf(packet.length)) ?: continue
                val sender = packet.socketAddress
                replies.schedule({
                    runCatching { socket.send(DatagramPacket(reply, reply.size, sender)) }
                }, delayMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    // The query's header and first question, flagged as a response without records
    private fun reply(query: ByteArray): ByteArray? {
        var end = 12
        while (end < query.size && query[end].toInt() != 0) end += (query[end].toInt() and 0xff) + 1
        end += 5 // the root label, type and class
        if (end > query.size) return null
        return query.copyOf(end).apply {
            this[2] = (0x80 or (query[2].toInt() and 0x01)).toByte() // QR, RD as asked
            this[3] = 0x80.toByte() // RA, NOERROR
            this[5] = 1
            fill(0, 6, 12)
        }
    }

    override fun close() {
        socket.close()
        replies.shutdownNow()
    }
}
