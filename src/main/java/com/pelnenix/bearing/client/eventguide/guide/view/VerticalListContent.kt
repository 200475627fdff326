/*
 * Appends one data-bound view per item directly into the parent, in list order, with an optional
 * divider layout between neighbouring items. Every item is inflated at once and nothing is
 * recycled.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

open class VerticalListContent(
        private val itemLayoutId: Int,
        private val dataSet: List<Map<Int, Any>>,
        private val showDivider: Boolean)
    : GuideCard.BindableContent {

    constructor(itemLayoutId: Int, variableId: Int, dataSet: List<Any>, showDivider: Boolean = true)
            : this(itemLayoutId, dataSet.map { mapOf(Pair(variableId, it)) }, showDivider)

    override fun bindToParent(parent: ViewGroup) {
        val inflater = LayoutInflater.from(parent.context)

        dataSet.forEachIndexed { index, data ->
            @Suppress("NullableProblems")
            val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, itemLayoutId, parent, false)
            data.forEach { entry -> binding.setVariable(entry.key, entry.value) }
            binding.executePendingBindings()
            parent.addView(binding.root)

            // Dividers go only between items: with three items and showDivider true, one follows
            // the first and one the second, but none follows the last; an empty list adds nothing.
            if (showDivider && index < dataSet.size - 1) {
                parent.addView(inflater.inflate(R.layout.guide_card_vertical_list_divider, parent, false))
            }
        }
    }
}
