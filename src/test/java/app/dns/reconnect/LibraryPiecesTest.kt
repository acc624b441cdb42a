/*
 * Unit tests for the message and coroutine helpers. They print a sample message through
 * TextPrinter and check the field order, the byte escapes and the unknown fields. They also run
 * GeneratorSequence to its end, check that LoadTask reports bad input as a failure code, and
 * cancel jobs through ContinuationCanceller, both for a plain handle and for one whose dispatching
 * continuation is already claimed.
 */
package app.dns.reconnect

import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class LibraryPiecesTest {
    /**
     * A minimal message with three plain accessor pairs. dynamicMethod returns null because these
     * tests never call it.
     */
    class Sample : ProtoMessage() {
        private var nameValue = ""
        private var dataValue = ByteSequence.EMPTY
        private var countValue = 0

        fun getName() = nameValue
        fun setName(value: String) { nameValue = value }
        fun getData() = dataValue
        fun setData(value: ByteSequence) { dataValue = value }
        fun getCount() = countValue
        fun setCount(value: Int) { countValue = value }
        override fun dynamicMethod(i: Int): Any? = null
    }

    @Test
    fun textPrinterPrintsSetFieldsAndEscapesBytes() {
        val message = Sample().apply {
            setName("dns \"one\"")
            setData(ByteSequence(byteArrayOf(1, 'a'.code.toByte(), '\n'.code.toByte(), -1)))
            // One unknown field with tag 40 (5 shl 3) and the value 7L.
            unknownFields = UnknownFields(1, intArrayOf(5 shl 3), arrayOf(7L))
        }
        val text = StringBuilder().also { TextPrinter.appendMessage(message, it, 0) }.toString()
        // Fields print in name order, data before name, and count is left out because it stays 0.
        // The bytes 1, 'a', newline and -1 print as \001a\n\377. The inner quotes of name are
        // escaped, and tag 40 prints as field number 5.
        assertEquals("\ndata: \"\\001a\\n\\377\"\nname: \"dns \\\"one\\\"\"\n5: 7", text)
    }

    @Test
    fun generatorSequenceEnds() {
        // The step returns null after 3, so the sequence ends at three items.
        val sequence = GeneratorSequence({ 1 }, { if (it < 3) it + 1 else null })
        assertEquals(listOf(1, 2, 3), sequence.toList())
        val iterator = sequence.iterator()
        repeat(3) { iterator.next() }
        // Once the sequence has ended, next throws instead of returning anything.
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
    }

    @Test
    fun loadTaskReportsAFailedLoadAsMinusThree() {
        // An argument that is not a request list still yields a result with code -3 rather than an
        // exception.
        assertEquals(-3, (LoadTask("font", null, "not a list", 0, 1).call() as LoadResult).code)
    }

    @Test
    fun continuationCancellerCancelsItsHandleOrHandsTheCauseToAClaimedOne() {
        var resumed: Result<Any?>? = null
        // The delegate records how it was resumed in resumed.
        val handle = ContinuationHandle(Continuation<Any?>(EmptyCoroutineContext) { resumed = it })
        var disposed = false
        handle.parentHandle = object : Disposable {
            override fun dispose() { disposed = true }
        }
        val job = Job()
        // The canceller takes the job through its lateinit field, which must be set before the job
        // can complete.
        job.invokeOnCompletion(ContinuationCanceller(handle).also { it.job = job })
        job.cancel()
        assertTrue(resumed!!.exceptionOrNull() is CancellationException)
        assertTrue(disposed)
        // Cancelling the job resumes the delegate with a CancellationException, disposes the
        // parent handle and replaces it with NoOpDisposable.
        assertSame(NoOpDisposable, handle.parentHandle)

        val dispatched = DispatchingContinuation(Continuation<Any?>(EmptyCoroutineContext) { resumed = null })
        // A claimed reusable state means the continuation is not resumed directly on cancellation.
        dispatched.reusableState = CoroutineUtils.REUSABLE_CLAIMED
        val claimedJob = Job()
        claimedJob.invokeOnCompletion(ContinuationCanceller(ContinuationHandle(dispatched)).also { it.job = claimedJob })
        claimedJob.cancel()
        // The cause is stored in reusableState instead of resuming. resumed still holds the first
        // part's result, whereas resuming would have set it to null.
        assertTrue(dispatched.reusableState is CancellationException)
        assertTrue(resumed != null)
    }
}
