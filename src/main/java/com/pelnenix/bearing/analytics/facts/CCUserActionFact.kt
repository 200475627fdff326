package com.pelnenix.bearing.analytics.facts

import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp
import com.pelnenix.bearing.analytics.CCAnalyticsCommonData

/**
 * The user did something (action, e.g. "share") to an item of a type, with a label, on a screen
 * (context); ref, extRef and extSource as in the common data.
 */
class CCUserActionFact(action: String, type: String?, label: String?, context: String?, ref: String?, extRef: String?, extSource: String?) :
        CoreAnalyticsFact(
                "cc_user_action",
                factProperties = mapOf(
                        "action".toProp(action),
                        "label".toProp(label),
                        "item".toProp(object : CCAnalyticsCommonData(context, type, ref, extRef, extSource) {}))
        )
