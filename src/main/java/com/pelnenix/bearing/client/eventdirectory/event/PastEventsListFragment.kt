/*
 * Event directory list fragment for past events. It builds its first page URL and metric context
 * the same way as the current-and-future list, but with window=past and its own loader id.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.support.v4.content.Loader
import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

class PastEventsListFragment : BaseEventListFragment() {

    val firstPageUrl: String
        get() {
            val urlBuilder = baseEventDirectoryUrl
            // With a query of "expo", the URL gains hidden=true and search=expo before
            // window=past.
            if (!query.isNullOrEmpty()) {
                urlBuilder.appendQueryParameter("hidden",
                        "true")
                urlBuilder.appendQueryParameter("search", query)
            }
            val window = "past"
            urlBuilder.appendQueryParameter("window", window)
            return urlBuilder.toString()
        }

    override fun getMetricContext(): TrackedParameterContext {
        // A null or empty query uses the past-events context; otherwise it uses the search
        // context, the same one the current list uses.
        return if (query.isNullOrEmpty()) TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST else TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
    }

    override fun createLoader(): Loader<List<Any>> {
        return PastEventsListAsyncTaskLoader(context, firstPageUrl)

    }

    override fun getLoaderId(): Int {
        return R.id.cc_ed_past_loader
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
