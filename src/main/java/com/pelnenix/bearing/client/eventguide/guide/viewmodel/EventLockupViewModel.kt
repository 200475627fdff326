package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.text.TextUtils
import android.widget.ImageView
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.ImageLoader

/**
 * An event's lockup: its name beside its icon (the event's thumbnail, else its icon).
 */
class EventLockupViewModel(event: Event?) {
    val eventName: String? = event?.name
    val eventIconUrl: String? = event?.eventThumbUrl
}

/** Loads the event's icon into the view, fitted inside it; no url clears it. */
fun loadEventIcon(view: ImageView, url: String?) {
    // A null or empty url clears the view, so the view never keeps the icon of an earlier url.
    if (TextUtils.isEmpty(url)) {
        view.setImageDrawable(null)
        return
    }
    ImageLoader.loadImage(view, url, object : ImageLoader.Options() {
        init {
            fitCenter = true
        }
    })
}
