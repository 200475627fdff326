package com.pelnenix.bearing.analytics.facts

import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp
import com.pelnenix.bearing.analytics.CCAnalyticsCommonData

/**
 * The user opened something (type, e.g. "pdf", with oid ref) from a screen (context), belonging to
 * a record (extRef) of a kind (extSource, e.g. the entity table).
 */
class CCNavigationActionFact(type: String?, ref: String?, context: String?, extSource: String?, extRef: String?) :
        CoreAnalyticsFact(
                "cc_navigation_action",
                factProperties = mapOf("item".toProp(object : CCAnalyticsCommonData(context, type, ref, extRef, extSource) {}))
        )
