/*
 * Maps six known plural content type names to their singular forms; any other value, including
 * null, is returned unchanged.
 */
package com.pelnenix.bearing.analytics

object CCAnalyticsUtils {

    fun convertPluralTypeToSingular(type: String?): String? {
        return when (type) {
            "organizations" -> "organization"
            "locations" -> "location"
            "people" -> "person"
            "banners" -> "banner"
            "pages" -> "page"
            "activities" -> "activity"
            else -> type
        }
    }
}
