/*
 * Loads launch items on the IO dispatcher as soon as it is constructed, stores the list, then
 * calls notifyChange so data-bound views re-read items by position through getData.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.databinding.BaseObservable
import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class QuickLinksViewModel: BaseObservable(), CoroutineScope {

    private val job = Job()

    private var data: List<LaunchItem> = listOf()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    init {
        fetchData()
    }

    fun getData(index: Int): MoreListItemViewModel? {
        // Until loading finishes the list is empty, so every index yields null.
        if (data.size <= index) return null
        return MoreListItemViewModel.newInstance(data[index])
    }

    private fun fetchData() {
        launch {
            data = withContext(Dispatchers.IO) { loadLaunchItems() }
            notifyChange()
        }
    }

}
