package app.dns.reconnect

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation

/**
 * A continuation whose reusable state is null, claimed, a cancellation cause or the reusing owner
 */
class DispatchingContinuation<T>(continuation: Continuation<T>) : Continuation<T> by continuation {
    @Volatile @JvmField var reusableState: Any? = null

    companion object {
        @JvmField
        val reusableUpdater: AtomicReferenceFieldUpdater<DispatchingContinuation<*>, Any> =
            AtomicReferenceFieldUpdater.newUpdater(DispatchingContinuation::class.java, Any::class.java, "reusableState")
    }
}
