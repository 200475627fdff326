package com.pelnenix.bearing.client.eventguide.guide.util

import java.util.Random

/**
 * Picks a few items at random from a featured list, so the guide's cards show a changing sample
 * of what is featured.
 */
object ItemsRandomizer {

    /** An item the randomizer can tell apart from its duplicates (a list may hold a row twice). */
    interface Identifiable {
        val id: String
    }

    private val random = Random()

    /**
     * At most [count] items of [items], one per id, chosen at random. With [sorted] the picks come
     * back in their natural order (sessions by start time), else in the order they were drawn.
     */
    fun <T> randomize(items: List<T>, count: Int, sorted: Boolean = true): List<T>
            where T : Identifiable, T : Comparable<T> {
        // Only the first item of each id is kept, and later duplicates are dropped.
        val distinct = items.distinctBy { it.id }.toMutableList()
        val picks = mutableListOf<T>()
        // Stops at count or when items run out, so a count of 0 or less gives an empty list. For
        // example, 5 distinct items with count 3 give 3 picks.
        while (picks.size < count && distinct.isNotEmpty()) {
            // Removing each pick means no item is drawn twice.
            picks += distinct.removeAt(random.nextInt(distinct.size))
        }
        return if (sorted) picks.sorted() else picks
    }
}
