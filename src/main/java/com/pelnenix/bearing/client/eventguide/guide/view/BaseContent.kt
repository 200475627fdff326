package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * One bound layout in a card: the layout is inflated into the card and each entry of data is set
 * on its binding (variable id to value).
 */
open class BaseContent(
        val layoutId: Int,
        val data: Map<Int, Any>)
    : GuideCard.BindableContent {

    /** Binds just one variable. */
    constructor(layoutId: Int, variableId: Int, value: Any) : this(layoutId, mapOf(variableId to value))

    override fun bindToParent(parent: ViewGroup) {
        // Not attached here, so the root is added only after it has been bound.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), layoutId, parent, false)
        data.forEach { entry -> binding.setVariable(entry.key, entry.value) }
        // Bindings run now, so the view is filled before it is added rather than on a later frame.
        binding.executePendingBindings()
        parent.addView(binding.root)
    }
}
