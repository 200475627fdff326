package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/** A line of text that acts when tapped. */
class SimpleTextActionViewModel(val text: String = "",
                                private val action: (View) -> Unit = {}) {
    // With the default action, a tap does nothing.
    fun onTextClick(view: View) {
        action(view)
    }
}
