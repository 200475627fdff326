@file:JvmName("BindingAdaptersKt")

package com.pelnenix.bearing.client.util

import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.databinding.GuideCardBaseBinding

/*
 * The binding adapters that the generated bindings of the layouts call.
 */

/** Shown when true, gone (taking no room) when false. */
fun setViewVisibility(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/** Style as Typeface.NORMAL (0), BOLD (1), ITALIC (2) or BOLD_ITALIC (3), in the view's font. */
fun setTextViewStyle(view: TextView, style: Int) {
    // The style also goes to setTypeface, so a font lacking that style is faked (made bolder or
    // skewed).
    view.setTypeface(Typeface.create(view.typeface, style), style)
}

/** An icon at the start of the text; 0 removes it. */
fun setTextViewLeftIcon(view: TextView, iconResId: Int) {
    // Left in left-to-right text; the top, right and bottom icons are cleared.
    view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
}

/** The image resource; 0 clears the image. */
fun setImageViewResourceId(view: ImageView, resId: Int) {
    if (resId == 0) {
        view.setImageDrawable(null)
    } else {
        view.setImageResource(resId)
    }
}

/**
 * No options: no placeholder, and Glide's own caching and transition.
 */
fun loadImage(view: ImageView, url: String?) {
    ImageLoader.loadImage(view, url)
}

/** The image at the url, with the placeholder shown until (or instead, if) it loads. */
fun loadImageWithPlaceHolder(view: ImageView, url: String?, placeHolderResId: Int) {
    ImageLoader.loadImage(view, url, object : ImageLoader.Options() {
        init {
            placeHolderId = placeHolderResId
        }
    })
}

/** Shows the guide's cards in the list, one card layout each. */
fun setRecyclerViewData(recyclerView: RecyclerView, cards: List<GuideCard>?) {
    // A list bound without a layout manager gets a vertical one; one set in the layout is kept.
    if (recyclerView.layoutManager == null) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }
    // The adapter is made once and reused, so later bindings only swap the cards.
    val adapter = recyclerView.adapter as? GuideCardsAdapter ?: GuideCardsAdapter().also { recyclerView.adapter = it }
    adapter.setCards(cards ?: emptyList())
}

/** Redraws the cards at these positions. */
fun setRecyclerViewChangedPositions(recyclerView: RecyclerView, positions: Set<Int>?) {
    val adapter = recyclerView.adapter ?: return
    // Positions outside the current list are skipped; a null set changes nothing.
    positions?.filter { it in 0 until adapter.itemCount }?.forEach { adapter.notifyItemChanged(it) }
}

/** Each guide card in the card layout: header, footer, and its contents added below the header. */
internal class GuideCardsAdapter : RecyclerView.Adapter<GuideCardsAdapter.CardViewHolder>() {

    private var cards: List<GuideCard> = emptyList()

    class CardViewHolder(val binding: GuideCardBaseBinding) : RecyclerView.ViewHolder(binding.root)

    fun setCards(cards: List<GuideCard>) {
        // A copy, so later changes to the bound list reach the adapter only when it is bound
        // again.
        this.cards = ArrayList(cards)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder =
            CardViewHolder(GuideCardBaseBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.binding.setCard(card)
        // Applies the card now, so a reused holder does not show the previous card's header until
        // the next frame.
        holder.binding.executePendingBindings()
        // A reused holder still holds the previous card's contents; they are cleared before this
        // card adds its own.
        holder.binding.cardContent.removeAllViews()
        card.bindContentsToParent(holder.binding.cardContent)
    }
}
