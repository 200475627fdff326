/*
 * Exposes a single attendee to data-bound list item layouts. It supplies the display name, a
 * visibility value for optional text, and an avatar loader that falls back to a default round
 * image.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class AttendeeListItemViewModel {
    public Attendee attendee;

    public static AttendeeListItemViewModel newInstance(Attendee attendee) {
        AttendeeListItemViewModel viewModel = new AttendeeListItemViewModel();
        viewModel.attendee = attendee;
        return viewModel;
    }

    public static void loadAvatarImage(RoundedLoadableImageView imageView, String imageUrl) {
        // A null or empty URL shows the default avatar instead of starting a load.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadImage(imageView, imageUrl);
        } else {
            imageView.setImageResource(R.drawable.default_avatar_round);
        }
    }

    public int getTextViewVisibility(String data) {
        // 8 and 0 are the values of View.GONE and View.VISIBLE, so empty text hides its view.
        return TextUtils.isEmpty(data) ? 8 : 0;
    }

    public String getAttendeeName() {
        return new FullName(this.attendee.getFirstName(), this.attendee.getLastName(), null, this.attendee.getSuffix(), 200).toString();
    }
}
