/*
 * Cancels a continuation with its job's cancellation exception. For a reusable continuation it
 * first races, by compare-and-set on the reusable slot, with whoever claimed it: a claimed slot
 * receives the cause and nothing more happens; otherwise the slot is cleared before cancelling. A
 * non-reusable continuation is then detached from its parent handle.
 */
package app.dns.reconnect

import java.util.concurrent.CancellationException

class ContinuationCanceller(
    val continuation: ContinuationHandle
) : CancelHandler() {
    override fun invoke(cause: Throwable?) {
        val parentCause: CancellationException = job.getCancellationException()
        if (continuation.isReusable()) {
            val dispatched = continuation.delegate as DispatchingContinuation<*>
            // Hand the cancellation cause to a claimed reusable continuation, or release it
            claim@ while (true) {
                val updater = DispatchingContinuation.reusableUpdater
                val state = updater.get(dispatched)
                val claimed = CoroutineUtils.REUSABLE_CLAIMED
                // Claimed: hand over the cause for the claimer to see; if the slot changes before
                // the swap succeeds, re-read and decide again.
                if (state == claimed) {
                    do {
                        if (updater.compareAndSet(dispatched, claimed, parentCause)) {
                            return
                        }
                    } while (updater.get(dispatched) === claimed)
                    continue
                }
                // A cause already stored means cancellation was handed over earlier.
                if (state is Throwable) {
                    return
                }
                do {
                    if (updater.compareAndSet(dispatched, state, null)) {
                        break@claim
                    }
                } while (updater.get(dispatched) === state)
            }
        }
        continuation.cancel(parentCause)
        if (!continuation.isReusable()) {
            // Detach from the parent job
            val parentUpdater = ContinuationHandle.parentHandleUpdater
            val parentHandle = parentUpdater.get(continuation)
            if (parentHandle != null) {
                parentHandle.dispose()
                parentUpdater.set(continuation, NoOpDisposable)
            }
        }
    }
}
