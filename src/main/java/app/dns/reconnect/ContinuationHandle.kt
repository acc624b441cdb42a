package app.dns.reconnect

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation

/**
 * A cancellable continuation: cancel resumes its delegate with the cause, once.
 */
class ContinuationHandle(val delegate: Continuation<*>) {
    @Volatile @JvmField var parentHandle: Disposable? = null
    @Volatile private var cancelled = false

    // Reusable while its dispatching delegate still holds a reusable state
    fun isReusable(): Boolean =
        delegate is DispatchingContinuation<*> && DispatchingContinuation.reusableUpdater.get(delegate) != null

    fun cancel(cause: Throwable?): Boolean {
        if (cancelled) return false
        cancelled = true
        delegate.resumeWith(Result.failure(cause ?: java.util.concurrent.CancellationException()))
        return true
    }

    companion object {
        @JvmField
        val parentHandleUpdater: AtomicReferenceFieldUpdater<ContinuationHandle, Disposable> =
            AtomicReferenceFieldUpdater.newUpdater(ContinuationHandle::class.java, Disposable::class.java, "parentHandle")
    }
}
