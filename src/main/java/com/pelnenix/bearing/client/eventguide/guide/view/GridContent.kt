package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Shows the items in a grid of numberOfColumns equal columns, filled row by row; an item that
 * spans columns takes that many cells of its row.
 */
open class GridContent(
        private val itemLayoutId: Int,
        private val variableId: Int,
        private val dataSet: List<Any>,
        private val numberOfColumns: Int = 1)
    : GuideCard.BindableContent {

    /** An item that may take more than one column. */
    interface Spannable {
        val gridColumnSpan: Int
    }

    override fun bindToParent(parent: ViewGroup) {
        val inflater = LayoutInflater.from(parent.context)
        val grid = GridLayout(parent.context).apply {
            columnCount = numberOfColumns
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dataSet.forEach { item ->
            val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, itemLayoutId, grid, false)
            binding.setVariable(variableId, item)
            binding.executePendingBindings()
            // The span is kept between 1 and the column count: span 3 in 2 columns takes 2.
            // numberOfColumns below 1 makes coerceIn throw.
            val span = ((item as? Spannable)?.gridColumnSpan ?: 1).coerceIn(1, numberOfColumns)
            val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, span, 1f))
            params.width = 0
            grid.addView(binding.root, params)
        }
        parent.addView(grid)
    }
}
