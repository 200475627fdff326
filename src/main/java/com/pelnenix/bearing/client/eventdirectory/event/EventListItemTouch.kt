package com.pelnenix.bearing.client.eventdirectory.event

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension
import com.pelnenix.view.util.ItemTouchCallback

/**
 * The swipe handling of the event lists: a row that is swipable (a downloaded event) slides to
 * the left to show its delete action; rows are never dragged.
 */
internal fun BaseEventListFragment.Companion.itemTouchHelperCallbackFactory(): ItemTouchHelperExtension.Callback =
        ItemTouchCallback(0, ItemTouchHelperExtension.LEFT)
