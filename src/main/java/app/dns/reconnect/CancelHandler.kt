package app.dns.reconnect

import kotlinx.coroutines.Job

/**
 * A completion handler that runs when [job] is cancelled
 */
abstract class CancelHandler : (Throwable?) -> Unit {
    lateinit var job: Job

    abstract override fun invoke(cause: Throwable?)
}
