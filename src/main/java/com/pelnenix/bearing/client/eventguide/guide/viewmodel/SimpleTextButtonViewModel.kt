/*
 * Holds button label texts and forwards each click's view to a callback that does nothing by
 * default.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

class SimpleTextButtonViewModel(val text: String = "",
                                val actionText: String = "",
                                private val action: (View) -> Unit = {}) {
    fun onClick(view: View) {
        action(view)
    }
}
