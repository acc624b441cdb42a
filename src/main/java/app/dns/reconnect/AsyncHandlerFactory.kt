/*
 * Builds an asynchronous Handler through reflection on Handler.createAsync, and on first use of
 * the object tries once to wrap a main-looper one in a LooperDispatcher, swallowing any failure.
 */
package app.dns.reconnect

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object AsyncHandlerFactory {
    @Volatile private var choreographer: Choreographer? = null

    init {
        // Main-looper dispatcher; null when the async handler cannot be created
        val mainDispatcher: LooperDispatcher? = runCatching {
            LooperDispatcher(createAsyncHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }

    /**
     * createAsync is static, so invoke takes null as its receiver; reflection failures propagate
     * to the caller.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper) = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
}
