package com.pelnenix.arch.lifecycle

import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * A view model with a coroutine scope on the main thread; the coroutines it launched are
 * cancelled when it is cleared.
 */
abstract class ScopedViewModel : ViewModel() {

    /**
     * A SupervisorJob, so one failing coroutine does not cancel its siblings in uiScope.
     */
    private val job = SupervisorJob()

    protected val uiScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCleared() {
        super.onCleared()
        // Cancels every coroutine of uiScope.
        job.cancel()
    }
}
