/*
 * Holds a card's header, footer text, footer click action and an ordered list of content blocks;
 * bindContentsToParent asks each block, in the order added, to add its views to the parent.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import android.view.ViewGroup

class GuideCard(
        var id: Int = -1,
        var header: String = "",
        var footer: String = "",
        private var footerAction: (View) -> Unit = {}
) {
    val contents: MutableList<BindableContent> = mutableListOf()

    interface BindableContent {
        fun bindToParent(parent: ViewGroup)
    }

    fun onFooterClick(view: View) {
        footerAction(view)
    }

    fun addContent(content: BindableContent) {
        contents += content
    }

    fun bindContentsToParent(parent: ViewGroup) {
        contents.forEach { it.bindToParent(parent) }
    }

    companion object
}
