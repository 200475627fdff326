package com.pelnenix.util.coroutines

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The app's coroutine dispatchers. Main runs on Android's main thread through a Handler, so it
 * needs no platform-specific coroutines module; IO and Default are the library's own.
 */
object Dispatchers {

    @JvmStatic
    val Main: CoroutineDispatcher = MainThreadDispatcher

    @JvmStatic
    val IO: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    @JvmStatic
    val Default: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Default
}

private object MainThreadDispatcher : CoroutineDispatcher() {

    /**
     * Lazy, so the Handler is created on first use, not when the object loads.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Code already on the main thread runs at once; other threads post to it. */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
            Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // post queues the block after the messages already waiting on the main looper.
        handler.post(block)
    }

    override fun toString(): String = "Dispatchers.Main"
}
