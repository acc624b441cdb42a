package app.dns.reconnect

object CoroutineUtils {
    // Marks a reusable continuation that its owner has claimed
    @JvmField val REUSABLE_CLAIMED = Any()
}

interface Disposable {
    fun dispose()
}

object NoOpDisposable : Disposable {
    override fun dispose() {}
}
