// Stand-in for the maker's analytics library class com.cvent.analytics.CoreAnalyticsFact and its
// toProp helper: a named fact with its properties, as handed to the analytics tracker.
package com.cvent.analytics

open class CoreAnalyticsFact(val name: String, val factProperties: Map<String, Any?> = emptyMap())

/** One fact property: this name with the value. */
fun String.toProp(value: Any?): Pair<String, Any?> = Pair(this, value)
