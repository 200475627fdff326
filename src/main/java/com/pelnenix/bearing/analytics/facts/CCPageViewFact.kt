/*
 * Records a cc_page_view analytics fact whose item carries a page's type and references under the
 * "detail" kind. track builds a key from its four values and, only when it differs from the last
 * key, stores it and passes trackFact a factory for a new fact.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

internal class CCPageViewFact private constructor(type: String?, ref: String?, extRef: String?, extSource: String?) :
        CoreAnalyticsFact(
                "cc_page_view",
                factProperties =
      mapOf("item".toProp(object : CCAnalyticsCommonData("detail", type, ref, extRef, extSource) {}))) {
    companion object {

        /**
         * Shared by all calls and null at first, so the first page is always tracked.
         */
        private var lastFact: PageKey? = null

        @JvmStatic
        fun track(type: String?, ref: String?, extRef: String?, extSource: String?) {
            val pageKey = PageKey(type, ref, extRef, extSource)
            // Only track when the page differs from the last one tracked
            if (pageKey != lastFact) {
                lastFact = pageKey
                CCAnalyticsExtentions.trackFact { CCPageViewFact(type, ref, extRef, extSource) }
            }
        }

        /**
         * As a data class it compares all four values, so returning to a page after another page
         * tracks it again.
         */
        private data class PageKey(private val type: String?, private val ref: String?, private val extRef: String?, private val extSource: String?)
    }
}
