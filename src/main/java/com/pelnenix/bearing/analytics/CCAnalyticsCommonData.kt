package com.pelnenix.bearing.analytics

import org.json.JSONObject

/**
 * The common fields of an analytics fact's item: where it happened (context, e.g. "detail" or
 * "list"), what kind of thing it concerns (type, e.g. "pdf"), which one (ref), and the outside
 * record it belongs to (extRef, of kind extSource). Nulls are left out when sent.
 */
abstract class CCAnalyticsCommonData(
        val context: String?,
        val type: String?,
        val ref: String?,
        val extRef: String?,
        val extSource: String?
) {
    /** The fields as they are sent. */
    open fun toJSON(): JSONObject = JSONObject().apply {
        // putOpt skips null values, so null fields are absent rather than sent as JSON null.
        putOpt("context", context)
        // The type is passed through convertPluralTypeToSingular, not sent as given.
        putOpt("type", CCAnalyticsUtils.convertPluralTypeToSingular(type))
        putOpt("ref", ref)
        putOpt("ext_ref", extRef)
        putOpt("ext_source", extSource)
    }

    override fun toString(): String = toJSON().toString()
}
