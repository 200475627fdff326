/*
 * Event directory list fragment for current and upcoming events. It builds the first page URL from
 * the base directory URL, the optional search query and window=current, then hands that URL to its
 * loader. A non-empty query adds hidden=true and search, and switches the metric context to the
 * search context.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.support.v4.content.Loader
import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

class CurrentAndFutureEventsListFragment : BaseEventListFragment() {

    val firstPageUrl: String
        get() {
            val urlBuilder = baseEventDirectoryUrl
            // Null and empty queries both skip the search parameters.
            if (!query.isNullOrEmpty()) {
                urlBuilder.appendQueryParameter("hidden",
                        "true")
                urlBuilder.appendQueryParameter("search", query)
            }
            val window = "current"
            urlBuilder.appendQueryParameter("window", window)
            return urlBuilder.toString()
        }

    override fun getMetricContext(): TrackedParameterContext {
        return if (query.isNullOrEmpty()) TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE else TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH

    }

    override fun createLoader(): Loader<List<Any>> {
        return CurrentAndFutureEventsListAsyncTaskLoader(context, firstPageUrl)

    }

    override fun getLoaderId(): Int {
        return R.id.cc_ed_current_and_future_loader
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
