package app.dns.reconnect

/**
 * A sequence that starts at initialValue and derives each item from the one before; null ends it
 */
class GeneratorSequence<T : Any>(
    val initialValue: () -> T?,
    val nextValue: (T) -> T?,
) : Sequence<T> {
    override fun iterator(): Iterator<T> = GeneratorIterator(this)
}
