package com.pelnenix.bearing.analytics

import com.cvent.analytics.CoreAnalyticsFact
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.MixpanelSharedTracker
import com.pelnenix.util.analytics.SharedTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the core analytics facts (page views, navigation, user and directory actions) when the
 * "core_analytics_integration" feature is on. The fact is only built then, which is why callers
 * pass a function that makes it.
 */
object CCAnalyticsExtentions {

    private const val TAG = "CCAnalyticsExtentions"

    /** Where facts go; the analytics service of the app by default. */
    @JvmStatic
    var tracker: SharedTracker? = null
        get() {
            // Made on first read only; once the tracker is set to null, the next read makes the
            // default again.
            if (field == null) {
                val context = ApplicationDelegate.getContext()
                field = MixpanelSharedTracker(MixpanelAPI.getInstance(context, context.getString(R.string.metrics_token)))
            }
            return field
        }

    @JvmStatic
    fun trackFact(factProvider: () -> CoreAnalyticsFact) {
        // Checked before factProvider runs, so with the feature off the fact is never built.
        if (!ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            return
        }
        try {
            val fact = factProvider()
            tracker?.track(fact.name, toJSON(fact))
        } catch (e: Exception) {
            CCLogger.error(TAG, "trackFact", "Could not track fact: ${e.localizedMessage}", e)
        }
    }

    /** The fact's properties as JSON; item data as nested objects, lists as arrays. */
    @JvmStatic
    fun toJSON(fact: CoreAnalyticsFact): JSONObject {
        val json = JSONObject()
        fact.factProperties.forEach { (name, value) -> json.putOpt(name, toJSONValue(value)) }
        return json
    }

    /**
     * Common data becomes a nested object, and collections are converted element by element; other
     * values go in unchanged.
     */
    private fun toJSONValue(value: Any?): Any? = when (value) {
        null -> null
        is CCAnalyticsCommonData -> value.toJSON()
        is Collection<*> -> JSONArray(value.map { toJSONValue(it) })
        else -> value
    }
}
