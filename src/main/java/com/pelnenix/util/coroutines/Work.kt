package com.pelnenix.util.coroutines

import com.pelnenix.util.CCLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs a piece of background work (database, network) on the IO dispatcher, named for the logs.
 * The work outlives its caller; an exception it throws is logged and ends only that work.
 */
fun work(name: String, block: suspend CoroutineScope.() -> Unit): Job =
        GlobalScope.launch(Dispatchers.IO + CoroutineName(name)) {
            // The exception is caught inside the block, so it ends only this work and never
            // reaches GlobalScope as uncaught.
            try {
                block()
            } catch (e: Exception) {
                // The work's name in the log tells which job failed.
                CCLogger.error("work", name, "background work failed: ${e.localizedMessage}", e)
            }
        }
