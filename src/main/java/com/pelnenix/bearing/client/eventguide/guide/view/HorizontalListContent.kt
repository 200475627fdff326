/*
 * Shows a list of items as a horizontally scrolling RecyclerView that snaps to items. Each item is
 * inflated from one data-binding layout and filled from a map of binding variable ids to values.
 * bindToParent builds the list and appends it to the parent. The inner Adapter then creates a
 * ViewHolder per item, and that holder pushes the item's map into its binding.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

open class HorizontalListContent(
        val itemLayoutId: Int,
        val dataSet: List<Map<Int, Any>>)
    : GuideCard.BindableContent {

    /**
     * Every item becomes a one-entry map under the same variableId; for example, items [a, b] with
     * id 5 give [{5=a}, {5=b}].
     */
    constructor(itemLayoutId: Int, variableId: Int, dataSet: List<Any>)
            : this(itemLayoutId, dataSet.map { mapOf(Pair(variableId, it)) })

    override fun bindToParent(parent: ViewGroup) {
        val recyclerView = RecyclerView(parent.context).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            adapter = Adapter()
        }
        LinearSnapHelper().attachToRecyclerView(recyclerView)
        parent.addView(recyclerView)
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), itemLayoutId, parent, false)
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(dataSet[position])
        }

        override fun getItemCount() = dataSet.size
        /**
         * Returning the position gives each item its own view type, so holders are pooled per
         * position and a holder inflated for one item is not reused for another.
         */
        override fun getItemViewType(position: Int) = position
    }

    inner class ViewHolder(private val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(data: Map<Int, Any>) {
            data.forEach { entry -> binding.setVariable(entry.key, entry.value) }
            // Applies the values set just above straight away instead of waiting for the next
            // frame, so the row shows this item's data when it is laid out.
            binding.executePendingBindings()
        }

    }
}
