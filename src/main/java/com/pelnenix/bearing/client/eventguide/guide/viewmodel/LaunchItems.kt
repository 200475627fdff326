package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.LaunchItem

/**
 * The event's launch items the user may see, in their menu order (reads the database: not on the
 * main thread).
 */
fun loadLaunchItems(): List<LaunchItem> = LaunchItem.getAllViewableItems() ?: emptyList()
