package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

/**
 * The viewmodel that manages the appointment attendee row within the appointment detail page.
 */
public class AppointmentAttendeeViewModel {

    public AppointmentAttendee attendee;

    public static AppointmentAttendeeViewModel newInstance(AppointmentAttendee attendee) {
        AppointmentAttendeeViewModel viewModel = new AppointmentAttendeeViewModel();
        viewModel.attendee = attendee;
        return viewModel;
    }

    /**
     * Use this method to hide or show a textview for databinding purposes. Visible if the text is
     * not empty
     */
    public int getTextViewVisibility(String text) {
        // Both null and "" count as empty, so the view is removed from layout rather than left
        // blank.
        return TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
    }

    /**
     * Launches a detail url for the attendee
     *
     * @param view the view to use to launch the activity
     */
    public void showDetailPage(View view) {
        // Hidden or unavailable attendees are built without a detail URL, so tapping their row
        // does nothing.
        if (TextUtils.isEmpty(attendee.getDetailUrl())) {
            return;
        }
        Context context = view.getContext();
        context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, attendee.getDetailUrl()));
    }

    /**
     * Loads the avatar image for the attendee.  If no image exists, the attendee's initials will
     * be used as avatar
     *
     * @param view     the view to populate with the image or initials
     * @param apiPath  the avatar's url
     * @param initials the attendee's initials
     */
    public static void loadAvatarImage(PersonAvatarPendingImageLayout view, String apiPath, String initials) {

        // The progress bar is shown here and left for the image load to replace; the initials view
        // is hidden so the two never overlap.
        if (!TextUtils.isEmpty(apiPath)) {
            view.getInitialsTextView().setVisibility(View.GONE);
            view.getProgressBar().setVisibility(View.VISIBLE);
            view.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(view.getImageView(), false, R.color.cc_medium_grey), apiPath,
                    new ImageLoader.Options() {{crossFade = true;}});
        } else {
            if (!TextUtils.isEmpty(initials)) {
                view.getInitialsTextView().setText(initials);
                view.getInitialsTextView().setVisibility(View.VISIBLE);
                view.getProgressBar().setVisibility(View.GONE);
                view.getImageView().setVisibility(View.GONE);
            } else {
                // With no URL and no initials, a bundled default avatar is used so the slot is
                // never empty.
                view.getInitialsTextView().setVisibility(View.GONE);
                view.getProgressBar().setVisibility(View.GONE);
                view.getImageView().setVisibility(View.VISIBLE);
                view.getImageView().setImageResource(R.drawable.default_avatar_round_big);
            }
        }
    }

    /**
     * A null state hides the view. Any state not listed below keeps whatever text and icon the
     * view already had but is still made visible.
     */
    public static void loadAppointmentState(TextView view, ScheduleItemInvitee.State state) {
        if (state == null) {
            view.setVisibility(View.GONE);
        } else {
            switch (state) {
                case PENDING:
                    view.setText(R.string.universal_pending);
                    view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pending, 0, 0, 0);
                    break;
                case ACCEPTED:
                    view.setText(R.string.universal_accepted);
                    view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_accepted, 0, 0, 0);
                    break;
                case DECLINED:
                    view.setText(R.string.universal_declined);
                    view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_declined, 0, 0, 0);
                    break;
            }
            view.setVisibility(View.VISIBLE);
        }
    }
}
