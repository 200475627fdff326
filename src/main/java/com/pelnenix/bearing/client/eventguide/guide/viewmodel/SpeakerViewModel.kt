package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.Intent
import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

class SpeakerViewModel(person: Person) : ItemsRandomizer.Identifiable, Comparable<SpeakerViewModel> {
    override val id: String = person.oid

    /**
     * Null when the person has no main image asset or that asset's URL is null.
     */
    val imageUrl: String? = person.imageMainAsset()?.assetUrl

    val displayName: String

    val description: String?

    init {
        displayName = person.displayName()
        description = person.title
    }

    fun navigateToDetailPage(view: View) {
        val url = Uri.parse("nx://detail")
                .buildUpon()
                .appendQueryParameter("tableName", "people")
                .appendQueryParameter("oid", id)
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url.toString())
        view.context.startActivity(intent)
    }

    /**
     * Plain case-sensitive String comparison, so uppercase names sort before lowercase ones.
     */
    override fun compareTo(other: SpeakerViewModel): Int {
        return this.displayName.compareTo(other.displayName)
    }
}
