/*
 * Walks a GeneratorSequence lazily: the first item comes from initialValue, each later one from
 * nextValue of the item before, and a null result ends iteration.
 */
package app.dns.reconnect

import java.util.NoSuchElementException

/**
 * GeneratorIterator
 *      Iterator implementation for GeneratorSequence
 */
class GeneratorIterator<T : Any>(private val sequence: GeneratorSequence<T>) : Iterator<T> {
    private var nextState: Int = -2 // -2: not started, -1: next item not computed, 0: done, 1: item ready
    private var nextItem: T? = null

    fun computeNext() {
        nextItem = if (nextState == -2)
            sequence.initialValue()
        else
            sequence.nextValue(nextItem!!)

        nextState = if (nextItem == null) 0 else 1
    }

    override fun next(): T {
        if (nextState < 0)
            computeNext()

        if (nextState == 0)
            throw NoSuchElementException()

        val result = nextItem
        nextState = -1
        return result as T
    }

    override fun hasNext(): Boolean {
        // The computed item is kept until next consumes it, so repeated hasNext calls compute it
        // only once, and after the null no generator method is called again.
        if (nextState < 0)
            computeNext()

        return nextState == 1
    }
}
