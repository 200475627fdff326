package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import org.json.JSONObject

/**
 * An action in the event directory: where it was started from (ref, e.g. "email" or
 * "directory"), what it acted on (action, e.g. "event"), and its label (e.g. the event oid).
 */
class CCDirectoryActionItem(ref: String?, val action: String?, val label: String?, extRef: String?, extSource: String?) :
        CCAnalyticsCommonData("directory", null, ref, extRef, extSource) {

    /**
     * context is always "directory" and type always null, so the JSON has no type key; action and
     * label are added to the common fields.
     */
    override fun toJSON(): JSONObject = super.toJSON().apply {
        putOpt("action", action)
        putOpt("label", label)
    }
}
